package utility;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//comunicazione bidirezionale tra spaccettatore e Esecutore: user Change Sincronizer
public class UserChangeSync {
	/**
	 * Set only while requestToChange runs. Waiters on this monitor are woken by notifyAll when it
	 * goes back to false.
	 */
	private boolean userWantsToChange;
	private Esecutore esec;
	
	//costruttore
	public UserChangeSync(Esecutore esec) {
		this.userWantsToChange=false;
		this.esec=esec;
	}
	
	public synchronized boolean getBoolean() {
		return userWantsToChange;
	}
	
	//ricevo il messaggio
	public synchronized String requestToChange(JSONObject jo) throws IOException, JSONException {
		userWantsToChange=true;
		// Stops the running scenario before the lookup, even when the name turns out not to exist.
		esec.setLoopCondition(true); //esco dall'attuale spaccettatore
		esec.updateAvailableScenari(); //aggiorno la lista degli scenari disponibili, mi assicuro che ci sia quello che devo attivare
		String nome = jo.getString("nome"); //data cè, ma non mi serve
		System.out.println(nome);
		File fileToActivate=esec.getScenarioFile(nome); //ritorna il file desiderato o null
		if(fileToActivate==null) { //lo scenario non esiste
			userWantsToChange=false;
			// notifyAll runs on both exit paths so no waiter stays blocked.
			notifyAll();
			return null;
		}
		System.out.println(fileToActivate);
		// se gia attivo disattivare, altrimenti attivare
		String currentFile=esec.getScenarioAttivo();
		String newFile=esec.getScenarioNome(fileToActivate);
		// Choosing the scenario that is already active turns it off and sets the "none" marker.
		if(currentFile!=null&&currentFile.equals(newFile)) {
			esec.setLoopCondition(false);
			esec.setScenarioAttivo(new File("../res/db-scenari/"+"none"));
		}
		else
			esec.setScenarioAttivo(fileToActivate);
		userWantsToChange=false;
		notifyAll();
		return newFile;
	}
}
