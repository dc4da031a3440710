/*
 * A non-numeric ms-skPos JAD property must end in the fatal-error form.
 */
import org.junit.Test;

public class BadSoftKeyPropertyTest {

	@Test
	public void anMsSkPosThatIsNoNumberShowsTheFatalErrorForm() throws Exception {
		Emulator.launch("bad-skpos.jad");
		Emulator.awaitFatalError();
	}
}
