/*
 * Image gallery midlet. run, on a background thread, shows a logo, loads menu images and settings
 * from the "/translate" resource, then opens the picture screen (state 4). Key codes from
 * GalleryCanvas go to handleKey, which acts according to screenState (4 for pictures, 8 for help)
 * and a seven-item menu; paint draws the matching screen. Two helper threads share fields with the
 * event thread: one slides the menu in or out by changing menuOffset, and the other steps through
 * pictures at a speed set by speedMode. Pictures load one at a time as "/" plus the number plus
 * the extension, so only the current picture is held.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable {

	/**
	 * Menu positions, counted from 1, of the speed, scroll and exit items. handleKey treats
	 * positions 1 to 4 as help, previous, next and slideshow.
	 */
	private static int speedItem = 5;
	private static int scrollItem = 6;
	private static int exitItem = 7;
	/**
	 * loadResources replaces these defaults from settings, in order, until a value fails to parse.
	 */
	public int leftSoftKey = -6;
	public int rightSoftKey = -7;
	public int altLeftSoftKey = 0;
	public int altRightSoftKey = 0;
	private Thread mainThread;
	private Thread scrollThread;
	private Thread slideshowThread;
	public static MainMidlet instance;
	private GalleryCanvas canvas;
	private BitmapFont font;
	private boolean loaded = false;
	private boolean showingLogo = false;
	private boolean scrollForward = false;
	private boolean menuVisible = true;
	private boolean menuFullyShown = true;
	private boolean slideshowRunning = false;
	private int screenWidth;
	private int screenHeight;
	/**
	 * -1 means use the canvas height; any other value replaces screenHeight in paint.
	 */
	private int customHeight = -1;
	private int picCount = 1;
	private int currentPic = 1;
	private String imageExt;
	private String helpTitle;
	private String helpText;
	private Image menuActiveImg;
	private Image menuPassiveImg;
	private Image speedActiveImg;
	private Image speedPassiveImg;
	private Image thumbStrip;
	private Image closeImg;
	private Image currentPicImg;
	private int itemCount = 7;
	private int selectedItem = 1;
	/**
	 * speedMode 1, 2 and 3 give slideshow delays of 3000, 2000 and 1000 ms. lastSpeedMode
	 * remembers which end of the cycle was reached last.
	 */
	private int speedMode = 3;
	private int lastSpeedMode = 3;
	private int buttonWidth = 19;
	/**
	 * Ranges from -35, with the menu and thumbnails slid off screen, to 0, fully shown.
	 */
	private int menuOffset = 0;
	/**
	 * 2 until loading ends, 4 for the picture screen, 8 for the help screen.
	 */
	private int screenState = 2;
	private Image logoImg;
	/**
	 * Zero or negative, and moved in steps of 20 pixels.
	 */
	private int helpScroll = 0;
	private int helpHeight;
	private Hashtable translations;

	public MainMidlet() {
		instance = this;
		canvas = new GalleryCanvas();
	}

	public void startApp() {
		if (mainThread == null) {
			mainThread = new Thread(this);
			mainThread.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Loads the whole "/translate" table on the first call. Each record is a readUTF string split
	 * at its first colon, and the value starts two characters after the colon, so "countPic: 12"
	 * gives key "countPic" and value "12". A missing key returns the key itself.
	 */
	private String translate(String key) {
		if (translations == null) {
			translations = new Hashtable();
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(getClass().getResourceAsStream("/translate"));
				String line;
				// Entries have the form "key: value"; readUTF throws at the end of the stream
				while ((line = dis.readUTF()) != null) {
					int index;
					if ((index = line.indexOf(':')) > -1) {
						String entryKey = line.substring(0, index);
						String value = line.substring(index + 2, line.length());
						translations.put(entryKey, value);
					}
				}
			} catch (Exception ex) {
			}
			try {
				dis.close();
			} catch (Exception ex) {
			}
		}
		String value;
		if ((value = (String) translations.get(key)) == null) {
			value = key;
		}
		return value;
	}

	/**
	 * Entering state 8 loads the bitmap font and measures the help text by calling drawWrapped
	 * with a null Graphics and adding up the returned heights. Leaving state 8 drops the font, and
	 * entering state 4 reloads the current picture. Asking for the current state does nothing.
	 */
	private void setScreen(int screen) {
		if (screenState != screen) {
			if (screenState != 8 && screen == 8) {
				try {
					font = new BitmapFont();
					font.load("/fonts/font.png", "/fonts/font.bin");
					helpHeight = 0;
					String[] lines = BitmapFont.split(helpText, "\n");
					for (int i = 0; i < lines.length; i++) {
						helpHeight += font.drawWrapped(null, lines[i], 5, 0, 0, 0, screenWidth - 10, 2);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (screenState == 8 && screen != 8) {
				font = null;
				System.gc();
			}
			screenState = screen;
			if (screen == 4) {
				loadCurrentPic();
			}
			helpScroll = 0;
			canvas.refresh();
		}
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	private void loadResources() throws Exception {
		menuActiveImg = Image.createImage("/menuActive.png");
		menuPassiveImg = Image.createImage("/menuPassive.png");
		speedActiveImg = Image.createImage("/imgSpeedActive.png");
		speedPassiveImg = Image.createImage("/imgSpeedPassive.png");
		closeImg = Image.createImage("/imgClose.png");
		buttonWidth = Integer.parseInt(translate("wBut"));
		picCount = Integer.parseInt(translate("countPic"));
		// picCount segments of pw pixels plus picCount+1 one-pixel borders must fit the menu image
		// width. For example, width 100 and 12 pictures give pw = (100-13)/12 = 7 and a strip
		// 12+84+1 = 97 wide.
		int pw = (menuActiveImg.getWidth() - picCount - 1) / picCount;
		int width = picCount + pw * picCount + 1;
		thumbStrip = Image.createImage(width, 5);
		Graphics g = thumbStrip.getGraphics();
		g.setColor(16758454);
		g.fillRect(0, 0, width, 5);
		g.setColor(14090240);
		g.drawRect(0, 0, width - 1, 4);
		// The divider after segment i follows i borders and i segments.
		for (int i = 1; i < picCount; i++) {
			int x = pw * i + i;
			g.drawLine(x, 0, x, 5);
		}
		if ("1".equals(translate("command"))) {
			canvas.setupCommands();
		}
		helpText = translate("txtHelp");
		helpTitle = translate("titleHelp");
		// The first value that fails to parse keeps its default, and so does every value after it.
		try {
			leftSoftKey = Integer.parseInt(translate("KEY_LEFT_SOFT1"));
			rightSoftKey = Integer.parseInt(translate("KEY_RIGHT_SOFT1"));
			altLeftSoftKey = Integer.parseInt(translate("KEY_LEFT_SOFT2"));
			altRightSoftKey = Integer.parseInt(translate("KEY_RIGHT_SOFT2"));
			customHeight = Integer.parseInt(translate("h"));
		} catch (NumberFormatException ex) {
		}
	}

	public void run() {
		try {
			long start = System.currentTimeMillis();
			imageExt = translate("extendsImg");
			logoImg = Image.createImage("/logo" + imageExt);
			showingLogo = true;
			// Repaints so the logo is on screen before resource loading begins.
			for (int i = 0; i < 4; i++) {
				canvas.refresh();
			}
			System.gc();
			loadResources();
			System.gc();
			long elapsed;
			// Keep the logo on screen for at least 3.5 seconds
			if ((elapsed = System.currentTimeMillis() - start) < 3500L) {
				Thread.sleep(3500L - elapsed);
			}
			showingLogo = false;
			logoImg = null;
			System.gc();
			// loaded must be true before setScreen(4), because paint draws nothing past the logo
			// until then.
			loaded = true;
			setScreen(4);
		} catch (Exception ex) {
			Alert alert = new Alert("Ошибка приложения!", ex.getMessage(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert);
			ex.printStackTrace();
		}
	}

	/**
	 * Only the help screen has a measured content height; every other state reports 200.
	 */
	private int getHelpHeight() {
		int height = 200;
		switch (screenState) {
		case 8:
			height = helpHeight;
			break;
		}
		return height;
	}

	private void scrollHelpDown() {
		// Scrolls 20 pixels further only while the bottom of the text, counting the title area,
		// the close button and the current offset, still reaches the screen bottom.
		if (getHelpHeight() + 10 + font.lineHeight + closeImg.getHeight() + helpScroll >= screenHeight) {
			helpScroll -= 20;
		}
	}

	private void scrollHelpUp() {
		helpScroll += 20;
		// Clamped so the text never scrolls past its top.
		if (helpScroll > 0) {
			helpScroll = 0;
		}
	}

	private void scrollForward() {
		scrollForward = true;
		startScrolling();
	}

	private void scrollBackward() {
		scrollForward = false;
		startScrolling();
	}

	private void nextPic() {
		++currentPic;
		// Wraps from picCount back to 1; prevPic wraps from 1 back to picCount.
		if (currentPic > picCount) {
			currentPic = 1;
		}
		loadCurrentPic();
	}

	private void prevPic() {
		--currentPic;
		if (currentPic < 1) {
			currentPic = picCount;
		}
		loadCurrentPic();
	}

	/**
	 * Cycles 3, 2, 1, 2, 3 and so on. From 2 it goes to the end opposite the one lastSpeedMode
	 * records.
	 */
	private void toggleSpeedMode() {
		switch (speedMode) {
		case 1:
			speedMode = 2;
			return;
		case 2:
			speedMode = (lastSpeedMode == 1) ? 3 : 1;
			lastSpeedMode = speedMode;
			return;
		case 3:
			speedMode = 2;
			return;
		default:
			return;
		}
	}

	/**
	 * Each navigation key has a digit twin: up 10200 or 2, down 10300 or 8, left 10400 or 4, right
	 * 10500 or 6, fire 10600 or 5. On the picture screen any key first stops a running slideshow.
	 * Otherwise down hides the menu and up shows it. With the menu fully shown, left and right
	 * move the selection with wraparound and fire runs the selected item. While the menu is hidden
	 * or sliding, left and right change the picture and fire shows the menu again.
	 */
	public final void handleKey(int key) {
		// The left soft key acts as fire
		if (key == 10000) {
			key = 10600;
		}
		switch (screenState) {
		case 4:
			if (slideshowRunning) {
				stopSlideshow();
			} else if (key != 10300 && key != 11008) {
				if (key != 10200 && key != 11002) {
					if (menuFullyShown) {
						if (key != 10500 && key != 11006) {
							if (key != 10400 && key != 11004) {
								if (key != 10600 && key != 11005) {
									break;
								}
								if (selectedItem == 1) {
									setScreen(8);
								}
								if (selectedItem == 3) {
									nextPic();
								}
								if (selectedItem == 2) {
									prevPic();
								}
								if (selectedItem == 4) {
									startSlideshow();
								}
								if (selectedItem == speedItem) {
									toggleSpeedMode();
								}
								if (selectedItem == scrollItem) {
									scrollBackward();
								}
								if (selectedItem == exitItem) {
									quit();
								}
								break;
							} else {
								if (--selectedItem < 1) {
									selectedItem = itemCount;
								}
								break;
							}
						} else {
							if (++selectedItem > itemCount) {
								selectedItem = 1;
							}
							break;
						}
					} else if (key != 10600 && key != 11005) {
						if (key != 10500 && key != 11006) {
							if (key != 10400 && key != 11004) {
								break;
							}
							prevPic();
							break;
						} else {
							nextPic();
							break;
						}
					} else {
						scrollForward();
						break;
					}
				} else {
					scrollForward();
					break;
				}
			} else {
				scrollBackward();
				break;
			}
			break;
		// On the help screen, fire returns to the pictures and up or down scrolls the text.
		case 8:
			if (key != 10600 && key != 11005) {
				if (key != 10200 && key != 11002) {
					if (key != 10300 && key != 11008) {
						break;
					}
					scrollHelpDown();
					break;
				} else {
					scrollHelpUp();
					break;
				}
			} else {
				setScreen(4);
				break;
			}
		}
		// Every key repaints, even one that matched no case.
		canvas.refresh();
	}

	private void stopSlideshow() {
		slideshowRunning = false;
	}

	/**
	 * Each start creates a new thread. An older thread exits at its next check because
	 * slideshowThread no longer refers to it. The picture advances before the first delay.
	 */
	private void startSlideshow() {
		slideshowRunning = true;
		(slideshowThread = new Thread() {
			public final void run() {
				try {
					while (slideshowRunning && slideshowThread == this) {
						MainMidlet.this.nextPic();
						MainMidlet.this.canvas.refresh();
						int delay;
						switch (speedMode) {
						case 1:
							delay = 3000;
							break;
						case 2:
							delay = 2000;
							break;
						default:
							delay = 1000;
							break;
						}
						Thread.sleep(delay);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	public final void startScrolling() {
		// A new slider thread starts only when none is alive. A running thread reads scrollForward
		// on every step, so a change of direction mid-slide reverses that same thread. Sliding 35
		// pixels at 30 ms per step takes about one second.
		if (scrollThread == null || !scrollThread.isAlive()) {
			scrollThread = new Thread() {
				public final void run() {
					try {
						// Slides the menu in or out one pixel per step
						while (true) {
							if (MainMidlet.this.scrollForward) {
								MainMidlet.this.menuVisible = true;
								++MainMidlet.this.menuOffset;
								if (MainMidlet.this.menuOffset > 0) {
									MainMidlet.this.menuOffset = 0;
									MainMidlet.this.menuFullyShown = true;
									return;
								}
							} else {
								// menuFullyShown turns false as soon as hiding starts, and turns true
								// only once the menu is fully back at offset 0.
								MainMidlet.this.menuFullyShown = false;
								--MainMidlet.this.menuOffset;
								if (MainMidlet.this.menuOffset < -35) {
									MainMidlet.this.menuOffset = -35;
									MainMidlet.this.menuVisible = false;
									return;
								}
							}
							MainMidlet.this.canvas.refresh();
							Thread.sleep(30L);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			scrollThread.start();
		}
	}

	/**
	 * Fills the background, then restores the caller's colour before drawing the title across the
	 * screen width.
	 */
	private void drawMessage(Graphics g, String text) {
		int color = g.getColor();
		g.setColor(16677785);
		g.fillRect(0, 0, 500, 500);
		g.setColor(color);
		font.drawLine(g, text, 0, 5, 1, screenWidth, 8);
	}

	private void drawButtons(Graphics g, Image leftImage, Image rightImage) {
		if (leftImage != null) {
			g.drawImage(leftImage, 0, screenHeight - leftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		if (rightImage != null) {
			g.drawImage(rightImage, screenWidth, screenHeight - rightImage.getHeight(), Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Drawn only when the help text overflows the area between the title and the close button. The
	 * slider position is the scroll steps taken over the steps needed, scaled to the bar height
	 * less the 15-pixel slider. For example, a 200-pixel bar and 400-pixel text need
	 * (400-200+20)/20 = 11 steps, and after 5 steps the slider sits at 185*5/11 = 84.
	 */
	private void drawScrollBar(Graphics g) {
		int offset = font.lineHeight + 10;
		if (getHelpHeight() + offset + closeImg.getHeight() < screenHeight) {
			return;
		}
		int color = g.getColor();
		int barHeight = screenHeight - closeImg.getHeight() - offset;
		g.setColor(16758454);
		g.fillRect(screenWidth - 4, offset, 4, barHeight);
		int scrollSteps = (getHelpHeight() - barHeight + 20) / 20;
		int sliderOffset = (barHeight - 15) * (-helpScroll / 20) / ((scrollSteps == 0) ? 1 : scrollSteps);
		g.setColor(14090240);
		g.fillRect(screenWidth - 4, offset + sliderOffset, 4, 15);
		g.setColor(color);
	}

	public final void paint(Graphics g) {
		g.fillRect(0, 0, 500, 500);
		g.setClip(0, 0, 500, 500);
		if (showingLogo) {
			g.drawImage(logoImg, canvas.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
		}
		if (!loaded) {
			return;
		}
		// Screen size is read on every paint after loading, so customHeight overrides the real
		// height for all layout.
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		if (customHeight != -1) {
			screenHeight = customHeight;
		}
		switch (screenState) {
		case 4:
			drawCurrentPic(g);
			if (menuVisible && !slideshowRunning) {
				drawThumbnails(g);
				drawMenuBar(g);
			}
			break;
		case 8:
			drawMessage(g, helpTitle);
			drawButtons(g, closeImg, null);
			drawScrollBar(g);
			int offset = 10 + font.lineHeight;
			// Clips the text to the area between the title and the close button, so scrolled lines
			// do not cover either.
			g.setClip(0, offset, screenWidth, screenHeight - offset - closeImg.getHeight());
			String[] lines = BitmapFont.split(helpText, "\n");
			int y = offset;
			for (int i = 0; i < lines.length; i++) {
				y += font.drawWrapped(g, lines[i], 5, helpScroll + 5 + y, 0, 0, screenWidth - 10, 2);
			}
			break;
		}
	}

	private void drawMenuBar(Graphics g) {
		if (!menuVisible) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The bar sits 5 pixels above the bottom and moves down by -menuOffset as it hides.
		int y = screenHeight - menuPassiveImg.getHeight() - 5 - menuOffset;
		int x = (screenWidth - menuActiveImg.getWidth()) / 2;
		g.drawImage(menuPassiveImg, x, y, Graphics.LEFT | Graphics.TOP);
		// Buttons are buttonWidth wide and centred in the menu image. Clipping to the selected
		// slot lets the active image show only there.
		int offset = (menuActiveImg.getWidth() - itemCount * buttonWidth) / 2;
		g.setClip((screenWidth - menuActiveImg.getWidth()) / 2 + offset + (selectedItem - 1) * buttonWidth, y,
				buttonWidth, menuActiveImg.getHeight());
		// With the clip on the speed slot, the speed image is shifted left by (3 - speedMode)
		// button widths. Mode 3 shows its first button-wide section and mode 1 its third.
		int speedX = x + offset + (speedItem - 1) * buttonWidth - (3 - speedMode) * buttonWidth;
		Image image;
		// When the speed item is selected, its active image stands in for the usual highlight.
		// Otherwise the highlight is drawn in the selected slot, and the clip then moves to the
		// speed slot for the passive image.
		if (selectedItem == speedItem) {
			image = speedActiveImg;
		} else {
			g.drawImage(menuActiveImg, x, y, Graphics.LEFT | Graphics.TOP);
			g.setClip((screenWidth - menuActiveImg.getWidth()) / 2 + offset + (speedItem - 1) * buttonWidth, y,
					buttonWidth, menuActiveImg.getHeight());
			image = speedPassiveImg;
		}
		g.drawImage(image, speedX, y, Graphics.LEFT | Graphics.TOP);
		// Restores the caller's clip.
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void drawThumbnails(Graphics g) {
		// The thumbnail strip moves up with menuOffset, leaving the screen as the menu hides.
		int y = 5 + menuOffset;
		int color = g.getColor();
		g.setColor(16590374);
		int pw = (thumbStrip.getWidth() - picCount - 1) / picCount;
		int x = (screenWidth - thumbStrip.getWidth()) / 2;
		g.drawImage(thumbStrip, x, y, Graphics.LEFT | Graphics.TOP);
		// Fills segment currentPic, which starts after currentPic borders and currentPic-1
		// segments.
		g.fillRect(x + currentPic + pw * (currentPic - 1), y + 1, pw, thumbStrip.getHeight() - 2);
		g.setColor(color);
	}

	/**
	 * Drops the old picture and collects garbage before decoding the next one, so two pictures are
	 * not held at once. An IOException leaves currentPicImg null, and drawCurrentPic then draws
	 * nothing.
	 */
	private void loadCurrentPic() {
		currentPicImg = null;
		System.gc();
		try {
			currentPicImg = Image.createImage("/" + currentPic + imageExt);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	private void drawCurrentPic(Graphics g) {
		if (currentPicImg == null) {
			return;
		}
		g.drawImage(currentPicImg, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
}
