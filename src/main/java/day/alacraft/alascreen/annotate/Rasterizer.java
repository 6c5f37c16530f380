package day.alacraft.alascreen.annotate;

import java.util.List;

/**
 * Pure software rasterizer that paints {@link Stroke}s onto a {@link Canvas}. Coordinates are
 * normalized points scaled to the canvas's pixel size.
 */
public final class Rasterizer {

	private Rasterizer() {
	}

	/** Paints every stroke in list order (later strokes composite over earlier ones). */
	public static void paint(Canvas canvas, List<Stroke> strokes) {
		for (Stroke stroke : strokes) {
			paint(canvas, stroke);
		}
	}

	/** Paints one stroke onto the canvas. */
	public static void paint(Canvas canvas, Stroke stroke) {
		List<Stroke.Point> points = stroke.points();
		if (points.isEmpty() || canvas.width() <= 0 || canvas.height() <= 0) {
			return;
		}
		double size = Math.max(1, stroke.width() * Math.min(canvas.width(), canvas.height()));
		double radius = size / 2.0;
		double[] start = pixel(canvas, points.getFirst());
		double[] end = pixel(canvas, points.getLast());

		switch (stroke.tool()) {
			case PEN -> {
				if (points.size() == 1) {
					segment(canvas, start, start, radius, stroke.argb());
				}
				for (int i = 1; i < points.size(); i++) {
					segment(canvas, pixel(canvas, points.get(i - 1)), pixel(canvas, points.get(i)), radius, stroke.argb());
				}
			}
			case ARROW -> arrow(canvas, start, end, size, stroke.argb());
			case REDACT -> rect(canvas,
					(int) Math.floor(Math.min(start[0], end[0])), (int) Math.floor(Math.min(start[1], end[1])),
					(int) Math.ceil(Math.max(start[0], end[0])), (int) Math.ceil(Math.max(start[1], end[1])),
					stroke.argb());
			case FRAME -> frame(canvas, start, end, (int) Math.max(1, Math.round(size)), stroke.argb());
		}
	}

	private static double[] pixel(Canvas canvas, Stroke.Point point) {
		return new double[] {point.x() * canvas.width(), point.y() * canvas.height()};
	}

	/** Shaft from {@code from} to a solid triangular head ending exactly at {@code to}. */
	private static void arrow(Canvas canvas, double[] from, double[] to, double size, int argb) {
		double dx = to[0] - from[0];
		double dy = to[1] - from[1];
		double length = Math.hypot(dx, dy);
		if (length < 1) {
			segment(canvas, to, to, size / 2.0, argb);
			return;
		}
		double ux = dx / length;
		double uy = dy / length;
		double head = Math.min(length, Math.max(size * 4.0, 6.0));
		double half = head * 0.6;
		double[] base = new double[] {to[0] - ux * head, to[1] - uy * head};
		segment(canvas, from, base, size / 2.0, argb);
		double[] left = new double[] {base[0] - uy * half, base[1] + ux * half};
		double[] right = new double[] {base[0] + uy * half, base[1] - ux * half};
		triangle(canvas, to, left, right, argb);
	}

	/** A hollow rectangle outline: four edges of {@code size} pixels forming the frame ring. */
	private static void frame(Canvas canvas, double[] corner1, double[] corner2, int size, int argb) {
		int x1 = (int) Math.floor(Math.min(corner1[0], corner2[0]));
		int y1 = (int) Math.floor(Math.min(corner1[1], corner2[1]));
		int x2 = (int) Math.ceil(Math.max(corner1[0], corner2[0]));
		int y2 = (int) Math.ceil(Math.max(corner1[1], corner2[1]));
		rect(canvas, x1, y1, x2, y1 + size, argb); // top
		rect(canvas, x1, y2 - size, x2, y2, argb); // bottom
		rect(canvas, x1, y1, x1 + size, y2, argb); // left
		rect(canvas, x2 - size, y1, x2, y2, argb); // right
	}

	/** Fills every pixel within {@code radius} of the segment (a thick round line). */
	private static void segment(Canvas canvas, double[] a, double[] b, double radius, int argb) {
		int minX = Math.max(0, (int) Math.floor(Math.min(a[0], b[0]) - radius));
		int minY = Math.max(0, (int) Math.floor(Math.min(a[1], b[1]) - radius));
		int maxX = Math.min(canvas.width() - 1, (int) Math.ceil(Math.max(a[0], b[0]) + radius));
		int maxY = Math.min(canvas.height() - 1, (int) Math.ceil(Math.max(a[1], b[1]) + radius));
		double bdx = b[0] - a[0], bdy = b[1] - a[1]; // segment direction
		double len2 = bdx * bdx + bdy * bdy;
		double radiusSq = radius * radius;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				double px = x + 0.5 - a[0];
				double py = y + 0.5 - a[1];
				// Distance to the segment, measured as a perpendicular offset from the clamped projection.
				double t = len2 == 0 ? 0 : Math.clamp((px * bdx + py * bdy) / len2, 0, 1);
				double ex = px - t * bdx;
				double ey = py - t * bdy;
				if (ex * ex + ey * ey <= radiusSq) {
					canvas.set(x, y, argb);
				}
			}
		}
	}

	/** A filled triangle via edge-function rasterization over its bounding box. */
	private static void triangle(Canvas canvas, double[] a, double[] b, double[] c, int argb) {
		int minX = Math.max(0, (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0]))));
		int minY = Math.max(0, (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1]))));
		int maxX = Math.min(canvas.width() - 1, (int) Math.ceil(Math.max(a[0], Math.max(b[0], c[0]))));
		int maxY = Math.min(canvas.height() - 1, (int) Math.ceil(Math.max(a[1], Math.max(b[1], c[1]))));
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				double px = x + 0.5;
				double py = y + 0.5;
				double w0 = edge(b, c, px, py);
				double w1 = edge(c, a, px, py);
				double w2 = edge(a, b, px, py);
				if ((w0 >= 0 && w1 >= 0 && w2 >= 0) || (w0 <= 0 && w1 <= 0 && w2 <= 0)) {
					canvas.set(x, y, argb);
				}
			}
		}
	}

	/** Signed area of the parallelogram (a→b, a→p) — the edge function for a triangle fill. */
	private static double edge(double[] a, double[] b, double px, double py) {
		return (b[0] - a[0]) * (py - a[1]) - (b[1] - a[1]) * (px - a[0]);
	}

	/** Fills the axis-aligned half-open rectangle {@code [x1,x2) x [y1,y2)}, clamped to the canvas. */
	private static void rect(Canvas canvas, int x1, int y1, int x2, int y2, int argb) {
		int startX = Math.max(0, x1);
		int startY = Math.max(0, y1);
		int endX = Math.min(canvas.width(), x2);
		int endY = Math.min(canvas.height(), y2);
		for (int y = startY; y < endY; y++) {
			for (int x = startX; x < endX; x++) {
				canvas.set(x, y, argb);
			}
		}
	}
}
