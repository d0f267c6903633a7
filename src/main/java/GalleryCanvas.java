/*
 * Full-screen canvas that turns soft keys, command buttons, digit keys and game actions into
 * integer action codes for MainMidlet.instance.handleKey, and hands all painting to
 * MainMidlet.instance.paint. MainMidlet.instance must be set before any key, command or paint
 * event arrives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GalleryCanvas extends Canvas implements CommandListener {

	public GalleryCanvas() {
		setFullScreenMode(true);
	}

	private Command selectCommand;
	private Command backCommand;

	/**
	 * The midlet calls this when the "command" setting is "1". The OK command sends the same code
	 * as the right soft key, and the SCREEN command sends the same code as the left one.
	 */
	public final void setupCommands() {
		// Labels are empty because only the routing matters.
		selectCommand = new Command("", Command.OK, 1);
		backCommand = new Command("", Command.SCREEN, 2);
		addCommand(selectCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == selectCommand)
			MainMidlet.instance.handleKey(10100);
		if (c == backCommand)
			MainMidlet.instance.handleKey(10000);
	}

	/**
	 * serviceRepaints waits until the queued paint has finished, so a caller on a worker thread
	 * sees each frame drawn before it goes on.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	public final void keyPressed(int key) {
		// Soft keys map to 10000/10100, digits to 11000-11009, game actions to 10200-10600
		int action = 0;
		if (key == MainMidlet.instance.leftSoftKey || key == MainMidlet.instance.altLeftSoftKey)
			action = 10000;
		else if (key == MainMidlet.instance.rightSoftKey || key == MainMidlet.instance.altRightSoftKey)
			action = 10100;
		else {
			// Digit keys are checked first, so game actions are tried only for keys outside 0-9. A
			// key that matches neither sends action 0, which only causes a repaint.
			boolean handled = true;
			switch (key) {
			case KEY_NUM0:
				action = 11000;
				break;
			case KEY_NUM1:
				action = 11001;
				break;
			case KEY_NUM2:
				action = 11002;
				break;
			case KEY_NUM3:
				action = 11003;
				break;
			case KEY_NUM4:
				action = 11004;
				break;
			case KEY_NUM5:
				action = 11005;
				break;
			case KEY_NUM6:
				action = 11006;
				break;
			case KEY_NUM7:
				action = 11007;
				break;
			case KEY_NUM8:
				action = 11008;
				break;
			case KEY_NUM9:
				action = 11009;
				break;
			default:
				handled = false;
				break;
			}
			if (!handled)
				switch (getGameAction(key)) {
				case DOWN:
					action = 10300;
					break;
				case FIRE:
					action = 10600;
					break;
				case UP:
					action = 10200;
					break;
				case LEFT:
					action = 10400;
					break;
				case RIGHT:
					action = 10500;
					break;
				}
		}
		MainMidlet.instance.handleKey(action);
	}

	public final void paint(Graphics g) {
		MainMidlet.instance.paint(g);
	}
}
