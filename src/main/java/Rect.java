/**
 * A representation for rectangles.
 */
final class Rect {
	/** The x component.*/
	int x;

	/** The y component.*/
	int y;

	/** The width.*/
	int width;

	/** The height.*/
	int height;

	/**
	 * Instantiates a new rectangle.
	 *
	 * @param xx X
	 * @param yy Y
	 * @param w width
	 * @param h height
	 */
	Rect(int xx, int yy, int w, int h) {
		x = xx;
		y = yy;
		width = w;
		height = h;
	}

	/**
	 * Instantiates a new copy of r.
	 *
	 * @param r the rectangle that should be copied.
	 */
	Rect(Rect r) {
		x = r.x;
		y = r.y;
		width = r.width;
		height = r.height;
	}
}
