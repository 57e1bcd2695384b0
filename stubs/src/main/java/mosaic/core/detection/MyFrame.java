// Stand-in for the MOSAIC ToolSuite's class MyFrame, written from its callers in this project, not from the original.
package mosaic.core.detection;

import java.util.List;

/**
 * The particles detected in one frame.
 */
public class MyFrame {

	private final int frameNo;
	private List<Particle> particles;

	public MyFrame(int frameNo) {
		this.frameNo = frameNo;
	}

	/**
	 * Sets the particles of this frame and their frame number.
	 */
	public void setParticles(List<Particle> particles) {
		for (Particle p : particles)
			p.setFrame(frameNo);
		this.particles = particles;
	}

	public List<Particle> getParticles() {
		return particles;
	}

}
