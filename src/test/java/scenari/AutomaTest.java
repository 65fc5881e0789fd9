/*
 * Walks one Automa through its states, checking that setStato ignores any command
 * findPossibleCommand does not allow, and that ultimoStato changes only on an accepted transition.
 */
package scenari;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AutomaTest {
	@Test
	void cambiaStatoSoloConUnComandoPossibile() {
		Automa automa=new Automa();
		assertEquals("on", automa.findPossibleCommand("antifurto"));
		automa.setStato("{\"learn\":\"off\"}"); //da fermo non c'è niente da spegnere
		automa.setStato("{\"learn\":\"on\"}");
		assertTrue(automa.getLearn());
		assertNull(automa.findPossibleCommand("antifurto"));
		automa.setStato("{\"antifurto\":\"on\"}");
		// This call and the antifurto "on" above are both refused in state 1, so ultimoStato stays
		// 0.
		automa.setStato("{\"learn\":\"on\"}"); //la ripetizione di handleLearn
		assertEquals(1, automa.getStato());
		assertEquals(0, automa.ultimoStato);
		assertEquals("off", automa.findPossibleCommand("learn"));
		automa.setStato("{\"learn\":\"off\"}");
		automa.setStato("{\"antifurto\":\"on\"}");
		assertTrue(automa.getAntifurto());
		assertFalse(automa.getLearn());
		assertNull(automa.findPossibleCommand("learn"));
		automa.setStato("{\"antifurto\":\"off\"}");
		assertEquals(0, automa.getStato());
		// The value is 2 because the last accepted change left antifurto.
		assertEquals(2, automa.ultimoStato);
	}
}
