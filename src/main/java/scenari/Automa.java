package scenari;

import org.json.JSONObject;

/**
 * Stato del nodo: 0 fermo, 1 learn, 2 antifurto. Letto anche dal thread dell'Esecutore, perciò
 * i metodi sono synchronized.
 */
public class Automa {
	private int stato=0;
	public int ultimoStato=0; //stato precedente all'ultimo cambio
	
	public synchronized int getStato() {
		return stato;
	}
	
	public synchronized boolean getLearn() {
		return stato==1;
	}
	
	public synchronized boolean getAntifurto() {
		return stato==2;
	}
	
	//cosa fa ora una pressione del bottone tipo ("learn" o "antifurto"): "on", "off" o null se va ignorata
	public synchronized String findPossibleCommand(String tipo) {
		if(stato==0) return "on";
		if(stato==statoDi(tipo)) return "off";
		return null;
	}
	
	//riceve {"learn":"on"} e simili; cambia stato solo se il comando è possibile ora
	public synchronized void setStato(String json) {
		JSONObject jo=new JSONObject(json);
		String tipo=jo.has("learn")?"learn":"antifurto";
		String comando=jo.getString(tipo);
		if(!comando.equals(findPossibleCommand(tipo))) return;
		ultimoStato=stato;
		stato=comando.equals("on")?statoDi(tipo):0;
	}
	
	private static int statoDi(String tipo) {
		return tipo.equals("learn")?1:2;
	}
}
