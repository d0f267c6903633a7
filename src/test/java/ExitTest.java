/*
 * Starts the headless host and waits for the gallery. It then moves the menu left from its first
 * item and presses fire on a second thread. Finally it polls until the MIDlet's context is gone.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {

	@Test
	public void exitItemEndsTheMidlet() throws Exception {
		Host.start();
		Host.waitForGallery();
		Host.press(Host.LEFT);
		assertNotNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
		// Once the MIDlet is destroyed the host never finishes the key's repaint
		new Thread() {
			public void run() {
				try {
					Host.press(Host.FIRE);
				} catch (InterruptedException ex) {
				}
			}
		}.start();
		// Polls for at most 100 × 20 ms, about 2 s.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(MainMidlet.instance) != null; i++) {
			Thread.sleep(20);
		}
		assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
	}
}
