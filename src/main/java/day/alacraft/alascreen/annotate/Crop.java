package day.alacraft.alascreen.annotate;

/**
 * A rectangular crop, stored as {@code left, top, right, bottom} fractions of image size in
 * {@code [0, 1]} — resolution-independent, the same convention {@link Stroke.Point} uses. Edges are
 * normalized on construction, so {@code right >= left} and {@code bottom >= top} always hold.
 */
public record Crop(float left, float top, float right, float bottom) {

	/** Minimum crop side in image pixels. */
	public static final int MIN_PIXELS = 16;

	/** A grab point on the crop rectangle: an edge, a corner, or the interior (move). */
	public enum Handle { NW, N, NE, E, SE, S, SW, W, MOVE }

	public Crop {
		float l = clamp(Math.min(left, right));
		float r = clamp(Math.max(left, right));
		float t = clamp(Math.min(top, bottom));
		float b = clamp(Math.max(top, bottom));
		left = l;
		right = r;
		top = t;
		bottom = b;
	}

	/**
	 * A rectangle spanned from {@code anchor} to {@code pointer} (pixel-space ratios): free, or
	 * locked to {@code aspect} (width/height), the image's own, by basing the size on the larger
	 * pointer axis. The corner follows the pointer's direction of travel from the anchor.
	 */
	public static Crop spanning(Stroke.Point anchor, Stroke.Point pointer, boolean lockAspect, double aspect) {
		if (!lockAspect || aspect <= 0) {
			return new Crop(anchor.x(), anchor.y(), pointer.x(), pointer.y());
		}
		double dx = pointer.x() - anchor.x();
		double dy = pointer.y() - anchor.y(); // as fractions of the image, equal sides keep its aspect
		double sx = dx < 0 ? -1 : 1;
		double sy = dy < 0 ? -1 : 1;
		// Limit the size so the locked rectangle fits inside the image from the anchor along the chosen direction.
		double room = Math.min(sx > 0 ? 1 - anchor.x() : anchor.x(),
				sy > 0 ? 1 - anchor.y() : anchor.y());
		double size = Math.min(Math.max(Math.abs(dx), Math.abs(dy)), room);
		return new Crop(anchor.x(), anchor.y(), (float) (anchor.x() + sx * size),
				(float) (anchor.y() + sy * size));
	}

	/**
	 * This crop with {@code handle} dragged to {@code pointer} (pixel-space ratios). Corners resize
	 * from the opposite corner; edges resize along one axis; {@link Handle#MOVE} returns this crop
	 * unchanged. {@code lockAspect} locks corner resizes to {@code aspect}.
	 */
	public Crop resized(Handle handle, Stroke.Point pointer, boolean lockAspect, double aspect) {
		return switch (handle) {
			case NW -> spanning(new Stroke.Point(right, bottom), pointer, lockAspect, aspect);
			case NE -> spanning(new Stroke.Point(left, bottom), pointer, lockAspect, aspect);
			case SE -> spanning(new Stroke.Point(left, top), pointer, lockAspect, aspect);
			case SW -> spanning(new Stroke.Point(right, top), pointer, lockAspect, aspect);
			case N -> new Crop(left, pointer.y(), right, bottom);
			case S -> new Crop(left, top, right, pointer.y());
			case W -> new Crop(pointer.x(), top, right, bottom);
			case E -> new Crop(left, top, pointer.x(), bottom);
			case MOVE -> this;
		};
	}

	/** This crop translated by {@code dx, dy} (pixel-space ratios), clamped to stay inside the image. */
	public Crop moved(double dx, double dy) {
		double l = Math.clamp(left + dx, 0, 1 - width());
		double t = Math.clamp(top + dy, 0, 1 - height());
		return new Crop((float) l, (float) t, (float) (l + width()), (float) (t + height()));
	}

	/**
	 * The handle whose grab area (± {@code toleranceX}/{@code toleranceY} in pixel ratios) contains
	 * ({@code x}, {@code y}), or {@code null} when nothing is near. Corners win over edges, edges
	 * over the interior (move). Zones are independent per axis, so extreme crops stay grabbable.
	 */
	public Handle handleAt(double x, double y, double toleranceX, double toleranceY) {
		boolean nearL = Math.abs(x - left) <= toleranceX;
		boolean nearR = Math.abs(x - right) <= toleranceX;
		boolean nearT = Math.abs(y - top) <= toleranceY;
		boolean nearB = Math.abs(y - bottom) <= toleranceY;
		boolean inX = x >= left - toleranceX && x <= right + toleranceX;
		boolean inY = y >= top - toleranceY && y <= bottom + toleranceY;
		if (nearT && nearL) return Handle.NW;
		if (nearT && nearR) return Handle.NE;
		if (nearB && nearR) return Handle.SE;
		if (nearB && nearL) return Handle.SW;
		if (nearT && inX) return Handle.N;
		if (nearB && inX) return Handle.S;
		if (nearL && inY) return Handle.W;
		if (nearR && inY) return Handle.E;
		if (x > left && x < right && y > top && y < bottom) return Handle.MOVE;
		return null;
	}

	public float width() {
		return right - left;
	}

	public float height() {
		return bottom - top;
	}

	/**
	 * Integer pixel bounds of this crop within an {@code imageWidth} x {@code imageHeight} image:
	 * {@code {x, y, width, height}}, always at least 1x1 and inside the image.
	 */
	public int[] pixels(int imageWidth, int imageHeight) {
		int x = Math.clamp(Math.round(left * imageWidth), 0, imageWidth - 1);
		int y = Math.clamp(Math.round(top * imageHeight), 0, imageHeight - 1);
		int x2 = Math.clamp(Math.round(right * imageWidth), x + 1, imageWidth);
		int y2 = Math.clamp(Math.round(bottom * imageHeight), y + 1, imageHeight);
		return new int[] {x, y, x2 - x, y2 - y};
	}

	/** Whether the crop region is under {@link #MIN_PIXELS} on a side at the given image size. */
	public boolean tooSmall(int imageWidth, int imageHeight) {
		int[] px = pixels(imageWidth, imageHeight);
		return px[2] < MIN_PIXELS || px[3] < MIN_PIXELS;
	}

	/** Whether the crop covers the entire image (no effective crop at the given size). */
	public boolean whole(int imageWidth, int imageHeight) {
		int[] px = pixels(imageWidth, imageHeight);
		return px[0] == 0 && px[1] == 0 && px[2] == imageWidth && px[3] == imageHeight;
	}

	private static float clamp(float v) {
		return Math.clamp(v, 0f, 1f);
	}
}
