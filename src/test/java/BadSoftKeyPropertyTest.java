import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class BadSoftKeyPropertyTest {

	@Test
	public void anMsSkPosThatIsNoNumberShowsTheFatalErrorForm() throws Exception {
		Emulator.launch("bad-skpos.jad");
		Emulator.await(new Emulator.Condition() {
			public boolean holds() {
				return MainMidlet.game != null && Emulator.display().getCurrent() instanceof Form;
			}
		});
		assertEquals("Fatal error!", ((Form) Emulator.display().getCurrent()).getTitle());
	}
}
