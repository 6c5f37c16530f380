package day.alacraft.alascreen.annotate;

import java.util.List;
import java.util.Optional;

/**
 * An immutable annotation set. Strokes composite over the image in list order; an optional crop
 * narrows the result to a sub-rect of the image. {@link #NONE} is the identity state (an image with
 * no strokes and no crop renders the image unchanged).
 *
 * @param strokes ordered bottom-to-top
 * @param crop    normalized image region to keep, or empty for the whole image
 */
public record Markup(List<Stroke> strokes, Optional<Crop> crop) {

	/** No markup at all: the image renders unchanged and uncropped. */
	public static final Markup NONE = new Markup(List.of(), Optional.empty());

	public Markup {
		strokes = List.copyOf(strokes);
	}

	/** Whether this markup would render the image unchanged (no strokes, no crop). */
	public boolean isEmpty() {
		return strokes.isEmpty() && crop.isEmpty();
	}
}
