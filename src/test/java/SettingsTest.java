/*
 * Writes a translate resource whose three UTF strings give a button width of "x19" in a directory
 * listed ahead of target/classes. It then starts the host on that class path and polls for an
 * Alert. The title and message of that Alert are checked, and the message has the form Java's
 * number parsing gives for "x19".
 */
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class SettingsTest {

	@Test
	public void badButtonWidthEndsTheStartInTheAlert() throws Exception {
		// The host's own MIDlet class loader finds this /translate before the project's
		File settings = new File("target/bad-settings");
		settings.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(settings, "translate")));
		out.writeUTF("extendsImg: .png");
		out.writeUTF("wBut: x19");
		out.writeUTF("countPic: 6");
		out.close();
		Host.start(new String[] { "--rms", "memory", "--appclasspath",
				settings.getAbsolutePath() + File.pathSeparator + new File("target/classes").getAbsolutePath(), "MainMidlet" });
		Alert alert = null;
		// Up to about 2 s. If no Alert appears, alert stays null and the next line fails the test.
		for (int i = 0; i < 100 && alert == null; i++) {
			Thread.sleep(20);
			Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (current instanceof Alert) {
				alert = (Alert) current;
			}
		}
		assertEquals("Ошибка приложения!", alert.getTitle());
		assertEquals("For input string: \"x19\"", alert.getString());
	}
}
