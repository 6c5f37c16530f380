package day.alacraft.alascreen.annotate;

/**
 * A drawing surface {@link Rasterizer} paints onto. Implementations map coordinates to whatever
 * pixel store they wrap.
 */
public interface Canvas {

	int width();

	int height();

	/** Sets the pixel at ({@code x}, {@code y}) to the given ARGB value. */
	void set(int x, int y, int argb);
}
