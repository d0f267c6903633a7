import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMidlet in MicroEmulator's headless host and drives it as the host does: keys go through
 * the host's event queue, and the screen is read from what MainMidlet.paint draws.
 */
public class Host {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

	public static void start(String[] args) {
		System.setProperty("java.awt.headless", "true");
		Headless.main(args);
	}

	public static void start() {
		start(new String[] { "--rms", "memory", "--appclassloader", "system", "MainMidlet" });
	}

	/** Waits for the gallery, after the logo, to show picture 1. */
	public static void waitForGallery() throws InterruptedException {
		Assert.assertTrue(waitFor(88, 110, 0xC82828, 6000));
	}

	/** Queues the key as the host does and returns once the host has handled it. */
	public static void press(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		final Object done = new Object();
		synchronized (done) {
			Display.getDisplay(MainMidlet.instance).callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(5000);
		}
	}

	/** What MainMidlet.paint draws on the 176x220 screen, as RGB values row by row. */
	public static int[] screen() {
		Image image = Image.createImage(176, 220);
		MainMidlet.instance.paint(image.getGraphics());
		return rgb(image);
	}

	/** The image's RGB values row by row. */
	public static int[] rgb(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	public static int pixel(int x, int y) {
		return screen()[y * 176 + x];
	}

	/** Polls the painted pixel until it has the colour or the time is up. */
	public static boolean waitFor(int x, int y, int color, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (pixel(x, y) != color) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
