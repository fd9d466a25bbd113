import javax.microedition.lcdui.Image;

/**
 * Class for holding frame information.
 */
final class Frame {
	private Frame() { }

	/**
	 * Creates a new frame.
	 *
	 * @param img the image of the frame
	 * @param arr the array with the part rectangles
	 */
	Frame(Image img, Rect[] arr) {
		image = img;
		parts = arr;
	}

	/**
	 * The frame image.
	 */
	public Image image;

	/**
	 * The parts of the frame.
	 */
	public Rect[] parts;
}
