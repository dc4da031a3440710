/*
 * Pressing key -7, the secondary soft key without the ms-skPos swap, during play must end the
 * MIDlet and clear both static MainMidlet references.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QuitTest {

	@Test
	public void theSecondarySoftKeyEndsTheMidlet() throws Exception {
		GameScreen game = Emulator.start(null);
		Emulator.awaitGame(game);
		game.keyPressed(-7);
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return MainMidlet.instance == null;
			}
		});
		assertNull(MainMidlet.game);
	}
}
