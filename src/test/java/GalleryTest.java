/*
 * Checks the gallery's behaviour by reading painted pixels after keys go through the host. The
 * jobs run in name order on one MainMidlet and share its state, so each job starts where the last
 * one left off. For example, job07 finds the speed in mode 3 and leaves it in mode 2. picture()
 * samples the screen centre, markedCell() the strip and slot() the menu, and activeItem() builds
 * on slot(). Host.press returns only after the key is handled, so a read right after it sees the
 * key's effect. Sliding and timed changes are polled or given sleeps instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.*;

/**
 * The jobs of the gallery, run in order on one MainMidlet in the headless host. The screen is
 * 176x220: pictures centred, the strip's cells at y 5 to 9 from x 21, 22 px apart, the menu's
 * slots at y 185 to 214 from x 21, 19 px apart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryTest {

	/**
	 * Host masks colours to RGB, so these are compared without alpha.
	 */
	static final int LOGO = 0x3050A0, MARK = 0xFD2626, ACTIVE = 0xE0C020, PASSIVE = 0x606060;
	/**
	 * Index i is picture i + 1, and picture() maps the centre colour back to that number.
	 */
	static final int[] PICTURES = { 0xC82828, 0x28A028, 0x2828C8, 0xC8C828, 0x28C8C8, 0xC828C8 };
	/** The speed slot's active segment for modes 1, 2 and 3. */
	static final int[] SPEED_ACTIVE = { 0xFF8080, 0xE06060, 0xC04040 };
	static final int HELP_BACKGROUND = 0xFE7B99, SLIDER = 0xD70000;
	/**
	 * Set before the host starts, so job01 can check that logo and gallery together took at least
	 * 3.5 s.
	 */
	static long started;

	@BeforeClass
	public static void startHost() {
		started = System.currentTimeMillis();
		Host.start();
	}

	static int picture() {
		int color = Host.pixel(88, 110);
		for (int i = 0; i < PICTURES.length; i++) {
			if (PICTURES[i] == color) {
				return i + 1;
			}
		}
		return 0;
	}

	static int markedCell() {
		int[] screen = Host.screen();
		for (int cell = 1; cell <= 6; cell++) {
			// Row 7 is the middle of the strip's rows 5 to 9. Cell 3 is sampled at x = 21 + 2 × 22
			// + 11 = 76.
			if (screen[7 * 176 + 21 + (cell - 1) * 22 + 11] == MARK) {
				return cell;
			}
		}
		return 0;
	}

	static int slot(int item) {
		return slot(Host.screen(), item);
	}

	static int slot(int[] screen, int item) {
		// Row 200 lies inside the menu's band, y 185 to 214. Item 3 is read at x = 21 + 2 × 19 + 9
		// = 68.
		return screen[200 * 176 + 21 + (item - 1) * 19 + 9];
	}

	static int activeItem() {
		int[] screen = Host.screen();
		for (int item = 1; item <= 7; item++) {
			int color = slot(screen, item);
			// When active, the speed slot shows its mode's colour instead of ACTIVE, so those
			// three colours also mark item 5.
			if (color == ACTIVE || item == 5 && (color == SPEED_ACTIVE[0] || color == SPEED_ACTIVE[1] || color == SPEED_ACTIVE[2])) {
				return item;
			}
		}
		return 0;
	}

	static void select(int item) throws InterruptedException {
		// Seven presses go once round the seven items. If the item is still not active, for
		// example while the menu is hidden, the assert fails.
		for (int i = 0; i < 7 && activeItem() != item; i++) {
			Host.press(Host.RIGHT);
		}
		assertEquals(item, activeItem());
	}

	/** Milliseconds until the picture changes from the one shown, or the limit if it does not. */
	static long untilNextPicture(long limit) throws InterruptedException {
		int shown = picture();
		long start = System.currentTimeMillis();
		int now;
		// Between two pictures none is drawn for a moment
		while (((now = picture()) == shown || now == 0) && System.currentTimeMillis() - start < limit) {
			Thread.sleep(10);
		}
		return System.currentTimeMillis() - start;
	}

	@Test
	public void job01StartShowsLogoThenGallery() throws InterruptedException {
		assertTrue(Host.waitFor(88, 60, LOGO, 3000));
		Host.waitForGallery();
		assertTrue(System.currentTimeMillis() - started >= 3500);
		assertEquals(1, picture());
		assertEquals(1, markedCell());
		assertEquals(1, activeItem());
		assertEquals(PASSIVE, slot(2));
	}

	@Test
	public void job03MenuMovesAndWraps() throws InterruptedException {
		// LEFT wraps item 1 to 7. Then '6' steps forward, wrapping 7 to 1, and '4' steps back.
		Host.press(Host.LEFT);
		assertEquals(7, activeItem());
		Host.press('6');
		assertEquals(1, activeItem());
		Host.press(Host.RIGHT);
		assertEquals(2, activeItem());
		Host.press('4');
		assertEquals(1, activeItem());
	}

	@Test
	public void job04BrowseWrapsAndMovesTheMarkedCell() throws InterruptedException {
		select(3);
		// Item 3 advances on fire: the loop stops at picture 6, and one more press wraps to 1.
		// Item 2 with '5' steps back: 1 to 6, then 5.
		for (int i = 0; i < 6 && picture() != 6; i++) {
			Host.press(Host.FIRE);
		}
		Host.press(Host.FIRE);
		assertEquals(1, picture());
		assertEquals(1, markedCell());
		select(2);
		Host.press('5');
		assertEquals(6, picture());
		assertEquals(6, markedCell());
		Host.press('5');
		assertEquals(5, picture());
		assertEquals(5, markedCell());
	}

	@Test
	public void job05HideSlidesOutAndShowBringsBack() throws InterruptedException {
		select(1);
		long start = System.currentTimeMillis();
		// '8' on item 1 starts the menu's slide out. The first wait catches it still drawn at y
		// 219, and the loop waits until it is gone, at least 1020 ms.
		Host.press('8');
		assertTrue(Host.waitFor(30, 219, ACTIVE, 1000));
		while (Host.pixel(30, 219) == ACTIVE) {
			Thread.sleep(5);
		}
		assertTrue(System.currentTimeMillis() - start >= 34 * 30);
		// With the menu hidden the strip has no mark. RIGHT and '4' still browse forward and back.
		assertEquals(0, markedCell());
		int shown = picture();
		Host.press(Host.RIGHT);
		assertEquals(shown % 6 + 1, picture());
		Host.press('4');
		assertEquals(shown, picture());

		Host.press(Host.UP);
		// The 100 ms sleep lets the slide finish before the strip is read.
		assertTrue(Host.waitFor(30, 185, ACTIVE, 2000));
		Thread.sleep(100);
		assertEquals(shown, markedCell());
		Host.press(Host.RIGHT);
		assertEquals(2, activeItem());
		assertEquals(shown, picture());

		select(6);
		// Fire on item 6 hides the menu, and after 1300 ms no item is drawn. '5' brings it back
		// with item 6's slot, at x 125, active again.
		Host.press(Host.FIRE);
		Thread.sleep(1300);
		assertEquals(0, activeItem());
		Host.press('5');
		assertTrue(Host.waitFor(30 + 5 * 19, 185, ACTIVE, 2000));
		Thread.sleep(100);
	}

	@Test
	public void job06SlideshowAdvancesEverySecondUntilAnyKey() throws InterruptedException {
		select(4);
		Host.press(Host.FIRE);
		assertEquals(0, markedCell());
		assertEquals(0, activeItem());
		// The first call aligns to a change, and the second measures one whole delay of about 1 s.
		untilNextPicture(1500);
		long delay = untilNextPicture(1500);
		assertTrue(delay > 800 && delay < 1300);
		// Stopped and started again halfway through a delay, one slideshow runs on
		untilNextPicture(1500);
		Thread.sleep(500);
		Host.press('0');
		Host.press(Host.FIRE);
		untilNextPicture(1500);
		delay = untilNextPicture(1500);
		assertTrue(delay > 800 && delay < 1300);
		Host.press('0');
		// After '0' no change comes within 1.5 s, the menu is back on item 4 and the strip marks
		// the shown picture.
		assertTrue(untilNextPicture(1500) >= 1500);
		assertEquals(4, activeItem());
		assertEquals(picture(), markedCell());
	}

	@Test
	public void job07SpeedStepsAndSetsTheDelay() throws InterruptedException {
		select(5);
		// Fire steps the mode 3, 2, 1, 2, 3, 2, turning round at each end.
		assertEquals(SPEED_ACTIVE[3 - 1], slot(5));
		int[] modes = { 2, 1, 2, 3, 2 };
		for (int i = 0; i < modes.length; i++) {
			Host.press(Host.FIRE);
			assertEquals(SPEED_ACTIVE[modes[i] - 1], slot(5));
		}
		// Mode 2's passive segment, and its 2 s slideshow
		Host.press(Host.LEFT);
		assertEquals(0x6060A0, slot(5));
		Host.press(Host.FIRE);
		untilNextPicture(2500);
		long delay = untilNextPicture(2500);
		assertTrue(delay > 1800 && delay < 2300);
		Host.press(Host.FIRE);
	}

	@Test
	public void job08HelpScrollsWithinLimitsAndCloses() throws InterruptedException {
		select(1);
		// Fire on item 1 opens help, whose slider starts at y 19, the top of the text area.
		Host.press(Host.FIRE);
		assertEquals(HELP_BACKGROUND, Host.pixel(2, 2));
		assertEquals(19, slider());
		int[] top = column();
		Host.press('8');
		int[] scrolled = column();
		// One '8' scrolls the text up 20 px, so every row shows what was 20 rows lower.
		for (int y = 0; y + 20 < top.length; y++) {
			assertEquals(top[y + 20], scrolled[y]);
		}
		int last = 0;
		// DOWN is pressed until the slider stops moving, at most 60 times. It ends at 220 − 16 −
		// 15 = 189.
		for (int i = 0; i < 60 && slider() != last; i++) {
			last = slider();
			Host.press(Host.DOWN);
		}
		assertEquals(220 - 16 - 15, last);
		Host.press(Host.UP);
		assertTrue(slider() < last);
		// Forty '2' presses return to the top, where the slider and the text match the start.
		for (int i = 0; i < 40; i++) {
			Host.press('2');
		}
		assertEquals(19, slider());
		assertArrayEquals(top, column());
		// '5' closes help and the gallery returns with item 1 active.
		Host.press('5');
		assertEquals(1, activeItem());
		assertTrue(picture() > 0);
	}

	/** The help text's first column, x = 6, between the title and the close button. */
	static int[] column() {
		int[] screen = Host.screen();
		// 185 rows, y 19 to 203.
		int[] colors = new int[220 - 16 - 19];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = screen[(19 + i) * 176 + 6];
		}
		return colors;
	}

	/** The top of the scroll bar's slider, or -1 where there is none. */
	static int slider() {
		int[] screen = Host.screen();
		// Column x 174, where the slider is drawn, scanned over the same rows.
		for (int y = 19; y < 220 - 16; y++) {
			if (screen[y * 176 + 174] == SLIDER) {
				return y;
			}
		}
		return -1;
	}

	@Test
	public void job10SoftKeysAndCommandsActAsFire() throws InterruptedException {
		select(3);
		int shown = picture();
		// The left soft key and key code −21 each act as fire on item 3.
		Host.press(Host.LEFT_SOFT);
		assertEquals(shown % 6 + 1, picture());
		Host.press(-21);
		assertEquals((shown + 1) % 6 + 1, picture());

		// Each of the screen's two commands is run directly through the display, bypassing the key
		// queue, and each advances once more.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Vector commands = display.getCurrentUI().getCommandsUI();
		assertEquals(2, commands.size());
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			display.commandAction(command, display.getCurrent());
		}
		assertEquals((shown + 2) % 6 + 1, picture());
	}
}
