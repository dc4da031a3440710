/*
 * Launches with a JAD whose language file lacks its .dat, expects the fatal-error form with a
 * non-empty message, then sends an Exit command to the game's listener and waits for the MIDlet to
 * end.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FatalErrorTest {

	@Test
	public void languageFileWithoutDatShowsTheFatalErrorFormWhoseExitEndsTheMidlet() throws Exception {
		Emulator.launch("no-dat.jad");
		Form form = Emulator.awaitFatalError();
		assertTrue(((StringItem) form.get(0)).getText().length() > 0);
		MainMidlet.game.commandAction(new Command("Exit", Command.EXIT, 1), form);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				// The MIDlet counts as ended once MicroEmulator holds no context for it.
				return MIDletBridge.getMIDletContext(MainMidlet.instance) == null;
			}
		});
	}
}
