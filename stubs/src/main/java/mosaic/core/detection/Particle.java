// Stand-in for the MOSAIC ToolSuite's class Particle, written from its callers in this project, not from the original.
package mosaic.core.detection;

import java.io.Serializable;

/**
 * A detected particle (track spot): position, link vector, intensity moments and discrimination score.
 */
public class Particle implements Serializable {

	/** Position in px: x (column), y (row), z (0 for 2D). */
	public float iX, iY, iZ;
	/** Link vector to the linked particle. */
	public float lx, ly, lz;
	/** Radial intensity moments: m0 = summed intensity, mk = sum(r^k * I) / m0. */
	public float m0, m1, m2, m3, m4;
	/** Score of the non-particle discrimination (higher = more particle-like). */
	public float nonParticleDiscriminationScore;

	private int frame;

	public Particle() {
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * True if aParticle has the same position and moments.
	 */
	public boolean match(Particle aParticle) {
		return iX == aParticle.iX && iY == aParticle.iY && iZ == aParticle.iZ && m0 == aParticle.m0 && m1 == aParticle.m1
				&& m2 == aParticle.m2 && m3 == aParticle.m3 && m4 == aParticle.m4;
	}

}
