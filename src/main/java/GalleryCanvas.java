import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GalleryCanvas extends Canvas implements CommandListener {

	public GalleryCanvas() {
		// Full-screen mode hides the system command bar, so soft keys arrive as raw key codes.
		setFullScreenMode(true);
	}

	private Command selectCommand;
	private Command backCommand;

	public final void setupCommands() {
		// Types 4 and 1 are Command.OK and Command.SCREEN. Labels are empty because only the
		// routing matters.
		selectCommand = new Command("", 4, 1);
		backCommand = new Command("", 1, 2);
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

	public final void refresh() {
		repaint();
		// serviceRepaints blocks until the paint has run, so calls from the loader, slideshow and
		// slide threads draw each frame before they continue.
		serviceRepaints();
	}

	public final void keyPressed(int key) {
		// Soft keys map to 10000/10100, digits to 11000-11009, game actions to 10200-10600
		int action = 0;
		// Configured soft keys are checked before digits and game actions and take precedence over
		// them. Unmatched keys send action 0, which still stops a running slideshow.
		if (key == MainMidlet.instance.leftSoftKey || key == MainMidlet.instance.altLeftSoftKey)
			action = 10000;
		else if (key == MainMidlet.instance.rightSoftKey || key == MainMidlet.instance.altRightSoftKey)
			action = 10100;
		else {
			boolean handled = true;
			switch (key) {
			case 48:
				action = 11000;
				break;
			case 49:
				action = 11001;
				break;
			case 50:
				action = 11002;
				break;
			case 51:
				action = 11003;
				break;
			case 52:
				action = 11004;
				break;
			case 53:
				action = 11005;
				break;
			case 54:
				action = 11006;
				break;
			case 55:
				action = 11007;
				break;
			case 56:
				action = 11008;
				break;
			case 57:
				action = 11009;
				break;
			default:
				handled = false;
				break;
			}
			if (!handled)
				switch (getGameAction(key)) {
				case 6:
					action = 10300;
					break;
				case 8:
					action = 10600;
					break;
				case 1:
					action = 10200;
					break;
				case 2:
					action = 10400;
					break;
				case 5:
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
