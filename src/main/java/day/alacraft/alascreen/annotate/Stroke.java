package day.alacraft.alascreen.annotate;

import java.util.List;

/**
 * One draw gesture. Points are normalized to the image so strokes stay resolution-independent,
 * and are resolved to pixels at paint time.
 *
 * @param tool   the tool that made it
 * @param argb   the ARGB color
 * @param width  stroke thickness as a fraction of the image's shorter side
 * @param points the gesture in image-normalized {@code [0, 1]} coordinates
 */
public record Stroke(Tool tool, int argb, float width, List<Point> points) {

	public Stroke {
		points = List.copyOf(points);
	}

	/** An image-normalized coordinate, each axis in {@code [0, 1]}. */
	public record Point(float x, float y) {

		public static Point of(double x, double y) {
			return new Point((float) Math.clamp(x, 0, 1), (float) Math.clamp(y, 0, 1));
		}
	}
}
