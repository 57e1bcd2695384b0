// Stand-in for the MOSAIC ToolSuite's class FeaturePointDetector, written from its callers in this project, not from the original.
package mosaic.core.detection;

import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds bright spots in a single image: local maxima above an intensity threshold, refined to their
 * intensity centroid, with radial moments and a signal-to-noise score.
 * One instance per thread; it holds no shared state.
 */
public class FeaturePointDetector {

	private static final int MAX_REFINEMENTS = 10;

	private final float globalMax, globalMin;
	private float cutoff, percentile, absThreshold;
	private int radius;
	private boolean useAbsolute;

	/**
	 * @param globalMax intensity mapped to 1 by the normalisation
	 * @param globalMin intensity mapped to 0 by the normalisation
	 */
	public FeaturePointDetector(float globalMax, float globalMin) {
		this.globalMax = globalMax;
		this.globalMin = globalMin;
	}

	/**
	 * @param cutoff minimum score (see featurePointDetection); 0 keeps all
	 * @param percentile fraction of brightest pixels a maximum must be among (0.005 = brightest 0.5 %)
	 * @param radius spot radius in px
	 * @param absThreshold raw intensity a maximum must exceed if useAbsolute
	 * @param useAbsolute use absThreshold instead of percentile
	 */
	public void setDetectionParameters(float cutoff, float percentile, int radius, float absThreshold, boolean useAbsolute) {
		this.cutoff = cutoff;
		this.percentile = percentile;
		this.radius = radius;
		this.absThreshold = absThreshold;
		this.useAbsolute = useAbsolute;
	}

	/**
	 * Detects the particles in the first slice of the stack. Positions are in pixel indices (x = column,
	 * y = row), moments use intensities normalised with the global min/max. The score is the signal-to-noise
	 * (mean in the disc of radius - mean of the ring radius < r <= 2 radius) / SD of the ring.
	 */
	public List<Particle> featurePointDetection(ImageStack stack) {
		final ImageProcessor ip = stack.getProcessor(1);
		final int w = ip.getWidth(), h = ip.getHeight(), n = w * h;
		final float range = globalMax - globalMin;
		final float[] img = new float[n];
		for (int i = 0; i < n; i++)
			img[i] = (ip.getf(i) - globalMin) / range;

		final float[] sorted = img.clone();
		Arrays.sort(sorted);
		final float threshold = sorted[(int) Math.floor((1.0 - percentile) * (n - 1))];

		final int r2 = radius * radius;
		final List<Particle> particles = new ArrayList<Particle>();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				final int idx = y * w + x;
				if (useAbsolute ? ip.getf(idx) <= absThreshold : img[idx] < threshold)
					continue;
				if (!isLocalMax(img, w, h, x, y, r2))
					continue;
				final Particle p = refine(img, w, h, x, y, r2);
				if (cutoff > 0 && !(p.nonParticleDiscriminationScore >= cutoff))
					continue;
				particles.add(p);
			}
		return particles;
	}

	/** True if no pixel in the disc is brighter, and no equally bright one comes earlier in raster order. */
	private static boolean isLocalMax(float[] img, int w, int h, int x, int y, int r2) {
		final float v = img[y * w + x];
		final int r = (int) Math.sqrt(r2);
		for (int dy = -r; dy <= r; dy++)
			for (int dx = -r; dx <= r; dx++) {
				final int xx = x + dx, yy = y + dy;
				if (xx < 0 || yy < 0 || xx >= w || yy >= h || dx * dx + dy * dy > r2)
					continue;
				final float u = img[yy * w + xx];
				if (u > v || (u == v && (dy < 0 || (dy == 0 && dx < 0))))
					return false;
			}
		return true;
	}

	/** Centroid refinement around (x, y), then moments and score. */
	private Particle refine(float[] img, int w, int h, int x, int y, int r2) {
		final int r = radius;
		int cx = x, cy = y;
		float ex = 0, ey = 0;
		for (int it = 0; it < MAX_REFINEMENTS; it++) {
			float m0 = 0, sx = 0, sy = 0;
			for (int dy = -r; dy <= r; dy++)
				for (int dx = -r; dx <= r; dx++) {
					final int xx = cx + dx, yy = cy + dy;
					if (xx < 0 || yy < 0 || xx >= w || yy >= h || dx * dx + dy * dy > r2)
						continue;
					final float v = img[yy * w + xx];
					m0 += v;
					sx += dx * v;
					sy += dy * v;
				}
			ex = sx / m0;
			ey = sy / m0;
			if (Math.abs(ex) <= 0.5f && Math.abs(ey) <= 0.5f)
				break;
			final int nx = Math.min(w - 1, Math.max(0, Math.round(cx + ex)));
			final int ny = Math.min(h - 1, Math.max(0, Math.round(cy + ey)));
			if (nx == cx && ny == cy)
				break;
			cx = nx;
			cy = ny;
		}

		final Particle p = new Particle();
		p.iX = cx + ex;
		p.iY = cy + ey;
		double m0 = 0, m1 = 0, m2 = 0, m3 = 0, m4 = 0;
		double in = 0, ringSum = 0, ringSq = 0;
		int nIn = 0, nRing = 0;
		final int ro = 2 * r, ro2 = 4 * r2;
		for (int dy = -ro; dy <= ro; dy++)
			for (int dx = -ro; dx <= ro; dx++) {
				final int xx = cx + dx, yy = cy + dy, d2 = dx * dx + dy * dy;
				if (xx < 0 || yy < 0 || xx >= w || yy >= h || d2 > ro2)
					continue;
				final double v = img[yy * w + xx];
				if (d2 <= r2) {
					final double rr = Math.sqrt((xx - p.iX) * (xx - p.iX) + (yy - p.iY) * (yy - p.iY));
					m0 += v;
					m1 += rr * v;
					m2 += rr * rr * v;
					m3 += rr * rr * rr * v;
					m4 += rr * rr * rr * rr * v;
					in += v;
					nIn++;
				} else {
					ringSum += v;
					ringSq += v * v;
					nRing++;
				}
			}
		p.m0 = (float) m0;
		p.m1 = (float) (m1 / m0);
		p.m2 = (float) (m2 / m0);
		p.m3 = (float) (m3 / m0);
		p.m4 = (float) (m4 / m0);
		final double ringMean = ringSum / nRing;
		final double ringSd = Math.sqrt(Math.max(0, ringSq / nRing - ringMean * ringMean));
		p.nonParticleDiscriminationScore = (float) ((in / nIn - ringMean) / ringSd);
		return p;
	}

}
