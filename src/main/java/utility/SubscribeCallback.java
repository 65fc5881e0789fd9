package utility;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

/**
 * Handles every MQTT message for the scenari node: learn and antifurto buttons, recording outputs
 * while learning, and requests to activate, rename or describe scenarios.
 */
public class SubscribeCallback implements MqttCallback{
	private Scenari scenari;
	private String learnTrigger;
	private String attivaScenari;
	private Esecutore esec;
	private Automa automa;
	
	public SubscribeCallback(Scenari scenari, String learnTrigger, String attivaScenari, Esecutore esec, Automa automa) {
		this.scenari=scenari;
		this.learnTrigger=learnTrigger;
		this.attivaScenari=attivaScenari;
		this.esec=esec;
		this.automa=automa;
	}
	
	/**
	 * Keeps retrying a full restart through Scenari.main until ten minutes have passed since the
	 * loss. After that the process exits with status 1.
	 */
	public void connectionLost(Throwable cause) {
        System.out.println("connessione persa\t"+cause);
        Date prima=new Date(); //Registro istante in cui si perde la connessione
        long tempoTrascorso=Math.abs(new Date().getTime()-prima.getTime());
        while(tempoTrascorso<1000*60*10){//meno di dieci minuti
        	try {
        		System.out.println("retrying...");
        		// Returning here ends the retries. Any listed exception leaves the loop running.
        		Scenari.main(null);//Tento la riconnessione
        		return;//se riesce esco, altrimenti ricado nel catch e riprovo finché non è passato troppo tempo
        	} catch (MqttException | JSONException | IOException e) {
				System.out.println("non sono riusciuto");
        	tempoTrascorso=Math.abs(new Date().getTime()-prima.getTime());
			}
        }
        System.out.println("fuori dal while");
        if(tempoTrascorso>=1000*60*10){
        	System.out.println("Tentativo di riconnessione fallito");
        	System.exit(1);
        }
    }

    //da fare quando viene mandato correttamente un messaggio
    public void deliveryComplete(IMqttDeliveryToken token) {
    	System.out.println("inviato");
    }



	public void messageArrived(String topic, MqttMessage message) throws MqttException, JSONException, IOException {
		//MqttMessage è l’interfaccia che ha il get e il set del contenuto di un messaggio
		System.out.println("new message: "+ topic+"  "+message.toString());
		
		// These two topics are answered before the payload is parsed, so their payload does not
		// need to be JSON.
		if(topic.equals("to/all")) {
			System.out.println("invio lo stato dell'automa");
			sendRequested(Scenari.getMqttTree("from/", "scenari/description"), false);
			return;
		}
		if(topic.equals(Scenari.getMqttTree("rpc/", "scenari"))) {
			System.out.println("invio la mia configurazione");
			sendRequested(Scenari.getMqttTree("from/", "scenari"), true);
			return;
		}
		
		//da ora in poi il contenuto del messaggio è un oggetto JSON
		JSONObject jo = new JSONObject(message.toString());
		
		if(topic.equals(Scenari.getMqttTree("from/", "gpio/"+learnTrigger))) { //messaggio su topic FROM/gpio/learnTrigger
			System.out.println("trigger per learn\t"+!automa.getAntifurto());
			//se c'è già antifurto ignoro il bottone premuto
			if(automa.getAntifurto()) return;
			int jsEvent=jo.getInt("event"); //salvo l'evento appena ricevuto
			// Only event 1 is acted on. Any other value on the trigger topic is dropped.
			if(jsEvent==1) handleEvent(jsEvent, learnTrigger); 
		}
		else if(topic.equals(Scenari.getMqttTree("from/", "gpio/"+attivaScenari))) { //messaggio su topic FROM/gpio/attivaScenari
			System.out.println("trigger per antifurto\t"+!automa.getLearn());
			//se c'è già learn ignoro il bottone premuto
			if(automa.getLearn()) return;
			int jsEvent=jo.getInt("event"); //salvo l'evento appena ricevuto
			if(jsEvent==1) handleEvent(jsEvent, attivaScenari); 
		}
		//c'è la possibilità che arrivi un subscribe del bottone
		else if(topic.startsWith(Scenari.getMqttTree("from/", "gpio/IN"))) {
			//il contenuto di from/gpio/INxx non serve, perciò lo ignoro semplicemente
			System.out.println("totalmente inutile per me!");
		}
		else if(topic.startsWith(Scenari.getMqttTree("from/", "gpio/OUT"))) {
			//non tutti i messaggi from/gpio/OUTxx contengono event, quindi salvo solo se è presente event
			if(message.toString().contains("event"))System.out.println("se learn==true, salvo questo event!"); 
			if(message.toString().contains("event"))System.out.println(automa.getLearn()+"\t"+jo.toString());
			// Events are recorded only while learn is on, and only when the payload has an "event"
			// field.
			if(automa.getLearn()&&message.toString().contains("event")){
				// If learn was turned on without a file name being set, one is created here before
				// the first write.
				if(scenarioName==null) handleLearn(true);
				int jsEvent=jo.getInt("event"); //salvo l'evento appena ricevuto
				handleLearnData(topic.substring(23), jsEvent); //salvo l'evento nel file dello scenario corrente
			}
		}
		else if(topic.equals(Scenari.getMqttTree("to/", "scenari"))){//topic to/scenari
			System.out.println("Cambio quale scenario e' attivo, se antifurto attivo");
			// Switching is only accepted while antifurto is on and the message carries both
			// "event" and "nome".
			if(automa.getAntifurto()&&message.toString().contains("event")&&message.toString().contains("nome")) 
			{									//se il messaggio ha corretta forma (deve sempre avere "event" e "nome")
				changeActiveScenario(jo);
			}
		} 
		else if(topic.equals(Scenari.getMqttTree("to/", "scenari/salva"))){//topic to/scenari/salva
			System.out.println("rinomino l'ultimo scenario salvato");
			if(automa.ultimoStato!=2&&message.toString().contains("nome")){ //se l'ultimo stato non è 2 e il messaggio contiene il campo nome
				renameLastScenario(jo);
			}
		} 
		else System.out.println("Impossibile");
	}
	
	//abilita comandi learn o antifurto
	private void handleEvent(int jsEvent, String trigger) throws JSONException, MqttException, IOException {
		// This compares references, so the learn branch is taken only when the caller passes the
		// learnTrigger field itself.
		String tipo=(trigger==learnTrigger)?"learn":"antifurto";
		String comando=automa.findPossibleCommand(tipo);
		// A null command means the automa has no transition for this trigger, so nothing is
		// changed or sent.
		if(comando==null) return; //evento da ignorare
		System.out.println("handling event: "+ tipo+"\t"+comando);
		automa.setStato( (new JSONObject()).put( tipo, comando ).toString() );
		System.out.println("stato\t"+automa.getStato());
		if(Helper.compareText(tipo, "learn")) {
			handleLearn(Helper.compareText(comando, "on")); //true / false da passare al metodo di gestione learn
			sendRequested(Scenari.getMqttTree("from/", "scenari/learn"), false); //notifico il cambio a tutti
		}
		else {
			sendRequested(Scenari.getMqttTree("from/", "scenari/antifurto"), false); //notifico il cambio a tutti
		}
	}
	
	private String scenarioName=null;
	private void handleLearn(boolean cmd) {
		System.out.println("handleLearn "+cmd+" ; "+automa.getLearn());
		automa.setStato("{\"learn\":" + (cmd? "\"on\"" : "\"off\"" ) + "}");
		System.out.println("\t"+automa.getLearn());
		if(automa.getLearn()){ //se learn è true imposto scenarioname
			// The name is created once per learn session, so later events append to the same file.
			// Colons from the timestamp become dashes so they are not in the file name.
			if(scenarioName==null) scenarioName="scenario-"+LocalDateTime.now().toString().replace(':', '-')+".json";
		}
		else scenarioName=null;
	}
	private void handleLearnData(String param, int cmd) throws MqttException, IOException, JSONException {
		JSONObject scriviGPIO= new JSONObject();
		scriviGPIO.put("tempo", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
		scriviGPIO.put("luce", param);
		scriviGPIO.put("cmd", cmd);
		Helper.appendiFile(scriviGPIO, "../res/db-scenari/"+scenarioName, false); //"../res/db-scenari/NomeFileCorrente.json"
	}
	
	private void changeActiveScenario(JSONObject jo) throws IOException, JSONException, MqttException {
		//mandare a ucs un jsonObj contenente l'evento e il nome dello scenario da attivare
		//ricevere il nome dello scenario attivato o null
		String scenario=esec.getUCS().requestToChange(jo);
		System.out.println(scenario);
		JSONObject msg=new JSONObject();
		msg.put("nome", scenario);
		//mando solo il nome
		scenari.sendMqttMessage(Scenari.getMqttTree("from/", "scenari/attiva"), msg.toString());
	}
	
	private void sendRequested(String topic, boolean sendAll) throws MqttException, JSONException, IOException{
		//costruzione del messaggio
		JSONObject jReq=new JSONObject();
  	
		jReq.put("stato", automa.getStato());

		// With sendAll false only "stato" is sent. The full configuration is sent only for the rpc
		// request.
		if(sendAll) {
			jReq.put("learn", automa.getLearn());
			boolean bAntifurto=automa.getAntifurto();
	  		jReq.put("antifurto", bAntifurto);
			jReq.put("learn-trigger", learnTrigger);
			jReq.put("attiva-scenari", attivaScenari);
	
			ArrayList<File> scenari = esec.getAllScenariAvailable();
			JSONArray scenariDisponibili= new JSONArray();
			JSONObject scenario;
			for(File s: scenari) {
				scenario=new JSONObject();
				String nome=esec.getScenarioNome(s);
				System.out.println(nome);
				// A name that was never renamed is cut to its first 28 characters, and a shorter
				// name throws here.
				if(!esec.isFileRenamed(nome)) nome=nome.substring(0, 28);//rinomina
				else nome=esec.removeData(nome);//nome rinominato
				scenario.put("nome",nome);
				scenario.put("data", esec.getScenarioData(s));
		  		scenariDisponibili.put(scenario);
		  	}
	  		
		  	jReq.put("scenari-disponibili", scenariDisponibili);
			
			//se è attivo un antifurto invio anche lo scenario attivo
		  	if(bAntifurto) {
		  		String scenarioAttivo= esec.getScenarioAttivo(); //ritorno il nome del file corrente, "none" se non esiste
				// "none" is the marker for no active scenario and is left out like null.
				if(scenarioAttivo!=null && !scenarioAttivo.equals("none")) {
		  			JSONObject nomeScenarioAttivo =new JSONObject();
		  			String nome=scenarioAttivo;
					if(!esec.isFileRenamed(nome)) nome=nome.substring(0, 28);//rinomina
					else nome=esec.removeData(nome);//nome rinominato
		  			nomeScenarioAttivo.put("nome",nome);
		    		nomeScenarioAttivo.put("data", esec.getDataScenarioAttivo());
		    		jReq.put("scenario-attivo", nomeScenarioAttivo);
		  		}
		  	}
		}
	  	scenari.sendMqttMessage(topic, jReq.toString());
	}
	
	private void renameLastScenario(JSONObject jo) throws IOException, MqttException, JSONException {
		//nuovo nome richiesto per l'ultimo scenario non ancora rinominato
		String nome=jo.getString("nome");
		if(!nome.endsWith(".json")) nome+=".json";
		ArrayList<File> files=esec.getAllScenariAvailable();
		// Throws if there are no scenario files. If every file is already renamed, this first file
		// stays the one chosen.
		File newerFile=files.get(0);
		String Newer=newerFile.toString();
		for(File f: files) {
			String s=f.toString();
			if(!esec.isFileRenamed(f)) {
				// Picks the not yet renamed file whose path is largest ignoring case. A renamed
				// current choice is always replaced by an unrenamed one.
				if(esec.isFileRenamed(newerFile)||s.compareToIgnoreCase(Newer)>0) {
					newerFile=f;
					Newer=s;
				}
			}
		}
		String oldName=esec.getScenarioNome(newerFile);
		// The directory is rebuilt by splitting on '/', so paths must use forward slashes.
		String []path=newerFile.toString().split("/");
		StringBuilder pathString = new StringBuilder();
		for(int i=0; i<path.length-1;i++) pathString.append(path[i]).append('/'); 
		LocalDateTime now =LocalDateTime.now();
		// The date is padded to yyyy-MM-dd, for example month 3 becomes "03".
		String data=(now.getYear()+"-"+(now.getMonthValue()<10?"0"+now.getMonthValue() : now.getMonthValue())+ "-"+(now.getDayOfMonth()<10?"0"+now.getDayOfMonth():now.getDayOfMonth()));
		pathString.append(esec.removeExtension(nome)).append("---").append(data).append(".json");
		File nuovoFile=new File(pathString.toString());
		// The rename is only tried if the new name lands directly in the old file's folder, so a
		// name with path parts is refused. The reply carries the old name when this is false.
		boolean risult=staNellaCartella(nuovoFile, newerFile.getAbsoluteFile().getParentFile()) && newerFile.renameTo(nuovoFile);
		JSONObject msg = new JSONObject();
		msg.put("nome", esec.removeData(esec.removeExtension(risult?nome:oldName)));
		msg.put("data", data);
		scenari.sendMqttMessage(Scenari.getMqttTree("from/", "scenario/salva"), msg.toString());
	}
	
	//verifica che il file si trovi direttamente nella cartella indicata
	private static boolean staNellaCartella(File file, File cartella) throws IOException {
		if(cartella==null) return false;
		// Canonical paths resolve ".." and links before the parents are compared.
		File parent=file.getCanonicalFile().getParentFile();
		return parent!=null && parent.equals(cartella.getCanonicalFile());
	}
}
