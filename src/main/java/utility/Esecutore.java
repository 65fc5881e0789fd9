package utility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

/**
 * Catalogo degli scenari salvati in ../res/db-scenari e thread che riproduce lo scenario attivo
 * mentre l'antifurto è attivo.
 */
public class Esecutore extends Thread {
	private static final String CARTELLA="../res/db-scenari/";
	private Scenari scenari;
	private Automa automa;
	private UserChangeSync ucs;
	private ArrayList<File> scenariDisponibili=new ArrayList<>();
	private volatile File scenarioAttivo=null;
	private volatile boolean loopCondition=false; //true: lascio lo scenario che sto riproducendo
	
	public Esecutore(Scenari scenari, Automa automa) {
		this.scenari=scenari;
		this.automa=automa;
		this.ucs=new UserChangeSync(this);
	}
	
	public UserChangeSync getUCS() {
		return ucs;
	}
	
	public void updateAvailableScenari() {
		File[] files=new File(CARTELLA).listFiles((cartella, nome) -> nome.endsWith(".json"));
		scenariDisponibili=new ArrayList<>(files==null? Arrays.asList() : Arrays.asList(files));
	}
	
	public ArrayList<File> getAllScenariAvailable() {
		updateAvailableScenari();
		return scenariDisponibili;
	}
	
	public String getScenarioNome(File f) {
		return f.getName();
	}
	
	//un file rinominato ha "---" prima della data
	public boolean isFileRenamed(String nome) {
		return nome.contains("---");
	}
	
	public boolean isFileRenamed(File f) {
		return isFileRenamed(getScenarioNome(f));
	}
	
	public String removeExtension(String nome) {
		return nome.endsWith(".json")? nome.substring(0, nome.length()-5) : nome;
	}
	
	public String removeData(String nome) {
		int i=nome.indexOf("---");
		return i<0? nome : nome.substring(0, i);
	}
	
	//yyyy-MM-dd: dopo "---" se rinominato, altrimenti da scenario-<timestamp>.json
	public String getScenarioData(File f) {
		String nome=removeExtension(getScenarioNome(f));
		return isFileRenamed(nome)? nome.substring(nome.indexOf("---")+3) : nome.substring(9, 19);
	}
	
	//il file il cui nome, mostrato come in SubscribeCallback.sendRequested, è uguale a nome
	public File getScenarioFile(String nome) {
		for(File f: scenariDisponibili) {
			String mostrato=getScenarioNome(f);
			mostrato=isFileRenamed(mostrato)? removeData(mostrato) : mostrato.substring(0, Math.min(28, mostrato.length()));
			if(mostrato.equals(nome)) return f;
		}
		return null;
	}
	
	//nome del file attivo: null prima del primo, "none" dopo averlo spento
	public String getScenarioAttivo() {
		File f=scenarioAttivo;
		return f==null? null : getScenarioNome(f);
	}
	
	public void setScenarioAttivo(File f) {
		scenarioAttivo=f;
	}
	
	public String getDataScenarioAttivo() {
		return getScenarioData(scenarioAttivo);
	}
	
	public void setLoopCondition(boolean b) {
		loopCondition=b;
	}
	
	//finché il client del nodo è collegato riproduce lo scenario attivo durante l'antifurto
	public void run() {
		try {
			while(scenari.isConnected()) {
				synchronized(ucs) {
					while(ucs.getBoolean()) ucs.wait(); //aspetto che requestToChange finisca
				}
				setLoopCondition(false);
				File scenario=scenarioAttivo;
				if(automa.getAntifurto() && scenario!=null && scenario.exists()) riproduci(scenario);
				else Thread.sleep(1000);
			}
		} catch (InterruptedException | IOException | MqttException e) {
			System.out.println("esecutore fermato\t"+e);
		}
	}
	
	//ogni secondo invia le righe il cui tempo è caduto nel secondo appena trascorso
	private void riproduci(File scenario) throws IOException, MqttException, InterruptedException {
		DateTimeFormatter formato=DateTimeFormatter.ofPattern("HH-mm-ss");
		ArrayList<JSONObject> righe=new ArrayList<>();
		for(String riga: Files.readAllLines(scenario.toPath())) righe.add(new JSONObject(riga));
		LocalTime prima=LocalTime.now();
		while(true) {
			Thread.sleep(1000);
			if(loopCondition || scenario!=scenarioAttivo || !automa.getAntifurto()) return;
			LocalTime ora=LocalTime.now();
			for(JSONObject jo: righe) {
				LocalTime tempo=LocalTime.parse(jo.getString("tempo"), formato);
				//dopo mezzanotte ora è minore di prima
				boolean trascorso=prima.isBefore(ora)? tempo.isAfter(prima)&&!tempo.isAfter(ora) : tempo.isAfter(prima)||!tempo.isAfter(ora);
				if(trascorso) scenari.sendMqttMessage(Scenari.getMqttTree("to/", "gpio/"+jo.getString("luce")), new JSONObject().put("cmd", jo.get("cmd")).toString());
			}
			prima=ora;
		}
	}
}
