/*
 * Integration tests that start the node once and drive it only through MQTT. A Paho client
 * subscribed to "#" queues every topic and payload in arrivati, and the helpers publish a request
 * and then scan that queue for the reply topic. The node is shared and never restarted, so each
 * test that turns learn or antifurto on turns it off again. pulisci deletes only the files that
 * were not in ../res/db-scenari before the tests ran. A broker must be running on localhost:1883.
 */
package scenari;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utility.SubscribeCallback;

/**
 * I lavori del nodo attraverso il broker MQTT su localhost:1883; un client Paho fa la parte del
 * nodo GPIO. Il nodo parte una sola volta, come dopo una connessione persa.
 */
class ScenariTest {
	/**
	 * Must equal the node's mqtt-tree, since every node topic is built from it.
	 */
	private static final String ALBERO="home/board01/";
	private static final String PREMUTO="{\"event\":1}";
	private static final File CARTELLA=new File("../res/db-scenari");
	/**
	 * Filled by Paho's callback thread and drained by the test thread.
	 */
	private static final BlockingQueue<String[]> arrivati=new LinkedBlockingQueue<>();
	private static List<String> primaDeiTest;
	private static MqttClient gpio;
	
	@BeforeAll
	static void avvia() throws Exception {
		// The folder must already exist, and the files listed here are never deleted by pulisci.
		primaDeiTest=Arrays.asList(CARTELLA.list());
		new SubscribeCallback(null, null, null, null, null).connectionLost(new Exception("avvio dei test")); //chiama Scenari.main
		gpio=new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
		gpio.connect();
		// Because it subscribes to "#", this client also receives its own publishes, so attendi
		// filters by topic.
		gpio.subscribe("#", (topic, msg) -> arrivati.add(new String[] {topic, msg.toString()}));
	}
	
	@AfterEach
	void pulisci() {
		for(File f: CARTELLA.listFiles()) if(!primaDeiTest.contains(f.getName())) f.delete();
	}
	
	private static void invia(String topic, String msg) throws Exception {
		gpio.publish(topic, new MqttMessage(msg.getBytes()));
	}
	
	//pubblica msg e attende la risposta del nodo sul topic risposta
	private static JSONObject chiedi(String topic, String msg, String risposta) throws Exception {
		// Clearing must come before publishing, or the reply could be thrown away; it also drops
		// leftovers from earlier steps.
		arrivati.clear();
		invia(topic, msg);
		return attendi(risposta);
	}
	
	//preme il bottone ingresso e restituisce lo stato annunciato su from/<albero>scenari/<risposta>
	private static int premi(String ingresso, String risposta) throws Exception {
		return chiedi("from/"+ALBERO+"gpio/"+ingresso, PREMUTO, "from/"+ALBERO+"scenari/"+risposta).getInt("stato");
	}
	
	//to/all: anche barriera, i messaggi inviati prima sono già gestiti
	private static int stato() throws Exception {
		return chiedi("to/all", "", "from/"+ALBERO+"scenari/description").getInt("stato");
	}
	
	private static JSONObject configurazione() throws Exception {
		return chiedi("rpc/"+ALBERO+"scenari", "", "from/"+ALBERO+"scenari");
	}
	
	private static JSONObject attiva(String nome) throws Exception {
		return chiedi("to/"+ALBERO+"scenari", "{\"event\":1,\"nome\":\""+nome+"\"}", "from/"+ALBERO+"scenari/attiva");
	}
	
	private static JSONObject rinomina(String nome) throws Exception {
		return chiedi("to/"+ALBERO+"scenari/salva", "{\"nome\":\""+nome+"\"}", "from/"+ALBERO+"scenario/salva");
	}
	
	/**
	 * Each poll waits up to 5 seconds for the next message, so the test fails only after 5 seconds
	 * in which nothing arrives. Messages on other topics keep the loop alive.
	 */
	private static JSONObject attendi(String topic) throws Exception {
		String[] m;
		while((m=arrivati.poll(5, TimeUnit.SECONDS))!=null) if(m[0].equals(topic)) return new JSONObject(m[1]);
		return fail("nessun messaggio su "+topic);
	}
	
	/**
	 * Overwrites any file with the same name in the shared scenario folder.
	 */
	private static File scrivi(String nome, String righe) throws Exception {
		File f=new File(CARTELLA, nome);
		Files.writeString(f.toPath(), righe);
		return f;
	}
	
	@Test
	void descriveLoStato() throws Exception {
		assertEquals(0, stato());
	}
	
	@Test
	void learnAccesoESpento() throws Exception {
		assertEquals(1, premi("IN0", "learn"));
		assertEquals(0, premi("IN0", "learn"));
	}
	
	@Test
	void registraLeUsciteSoloDuranteLearn() throws Exception {
		premi("IN0", "learn");
		invia("from/"+ALBERO+"gpio/OUT1", PREMUTO);
		// The second press ends learn, so the OUT2 event after it must not be recorded; stato()
		// waits until that event has been handled before the folder is read.
		premi("IN0", "learn");
		invia("from/"+ALBERO+"gpio/OUT2", "{\"event\":0}");
		stato();
		File[] nuovi=CARTELLA.listFiles((c, nome) -> !primaDeiTest.contains(nome));
		assertEquals(1, nuovi.length);
		List<String> righe=Files.readAllLines(nuovi[0].toPath());
		assertEquals(1, righe.size());
		JSONObject riga=new JSONObject(righe.get(0));
		assertEquals("OUT1", riga.getString("luce"));
		assertEquals(1, riga.getInt("cmd"));
		// This is the HH-mm-ss form that Esecutore.riproduci parses.
		assertTrue(riga.getString("tempo").matches("\\d\\d-\\d\\d-\\d\\d"));
	}
	
	@Test
	void rinominaLUltimoScenario() throws Exception {
		String oggi=LocalDate.now().toString();
		// In this name, characters 9 to 18 are the date, so the renamed file should end in
		// ---oggi.
		File appreso=scrivi("scenario-"+oggi+"T23-59-58.123.json", "");
		//dopo l'antifurto la richiesta è ignorata
		premi("IN1", "antifurto");
		// Turning antifurto off leaves ultimoStato at 2, and under that state the node ignores the
		// rename that follows.
		premi("IN1", "antifurto");
		invia("to/"+ALBERO+"scenari/salva", "{\"nome\":\"cucina\"}");
		stato();
		assertTrue(appreso.exists());
		//dopo il learn sì; un nome fuori dalla cartella lascia il vecchio
		premi("IN0", "learn");
		premi("IN0", "learn");
		// A path outside the folder is refused, and the reply still names the old file without its
		// extension.
		assertEquals("scenario-"+oggi+"T23-59-58.123", rinomina("../cucina").getString("nome"));
		assertTrue(appreso.exists());
		assertEquals(Map.of("nome", "cucina", "data", oggi), rinomina("cucina").toMap());
		assertTrue(new File(CARTELLA, "cucina---"+oggi+".json").exists());
		assertFalse(appreso.exists());
	}
	
	@Test
	void inviaLaConfigurazione() throws Exception {
		scrivi("sala---2026-01-02.json", "");
		// This file should be listed by its first 28 characters, "scenario-2026-03-04T05-06-07",
		// with its date taken from characters 9 to 18.
		scrivi("scenario-2026-03-04T05-06-07.891.json", "");
		JSONObject conf=configurazione();
		assertFalse(conf.getBoolean("learn"));
		assertFalse(conf.getBoolean("antifurto"));
		// These inputs come from config.json and must match the buttons pressed by premi.
		assertEquals("IN0", conf.getString("learn-trigger"));
		assertEquals("IN1", conf.getString("attiva-scenari"));
		List<Object> disponibili=conf.getJSONArray("scenari-disponibili").toList();
		assertTrue(disponibili.contains(Map.of("nome", "sala", "data", "2026-01-02")));
		assertTrue(disponibili.contains(Map.of("nome", "scenario-2026-03-04T05-06-07", "data", "2026-03-04")));
	}
	
	@Test
	void antifurtoEScenarioAttivo() throws Exception {
		scrivi("prova---2026-12-17.json", "");
		assertEquals(2, premi("IN1", "antifurto"));
		invia("from/"+ALBERO+"gpio/IN0", PREMUTO); //learn ignorato
		assertEquals(2, stato());
		// An unknown name gives a reply without a nome key.
		assertFalse(attiva("nessuno").has("nome"));
		// The reply carries the full file name, while the configuration shows it with the date
		// part removed.
		assertEquals("prova---2026-12-17.json", attiva("prova").getString("nome"));
		assertEquals(Map.of("nome", "prova", "data", "2026-12-17"), configurazione().getJSONObject("scenario-attivo").toMap());
		attiva("prova"); //lo stesso nome lo spegne
		assertFalse(configurazione().has("scenario-attivo"));
		assertEquals(0, premi("IN1", "antifurto"));
	}
	
	@Test
	void riproduceLoScenarioDuranteLAntifurto() throws Exception {
		DateTimeFormatter formato=DateTimeFormatter.ofPattern("HH-mm-ss");
		LocalTime ora=LocalTime.now();
		String riga="{\"tempo\":\"%s\",\"luce\":\"%s\",\"cmd\":%d}\n";
		// Rows fall at +3, +4 and +7 seconds. Riproduci sends a row once its time lies in the last
		// one-second window, so OUT3 and OUT4 arrive, while the +7 row comes after antifurto is
		// switched off.
		scrivi("luci---2026-12-17.json", String.format(riga, ora.plusSeconds(3).format(formato), "OUT3", 1)
				+String.format(riga, ora.plusSeconds(4).format(formato), "OUT4", 0)
				+String.format(riga, ora.plusSeconds(7).format(formato), "OUT3", 0));
		premi("IN1", "antifurto");
		attiva("luci");
		// attendi does not clear the queue, so messages received since attiva cleared it are still
		// there.
		assertEquals(1, attendi("to/"+ALBERO+"gpio/OUT3").getInt("cmd"));
		assertEquals(0, attendi("to/"+ALBERO+"gpio/OUT4").getInt("cmd"));
		assertEquals(0, premi("IN1", "antifurto"));
		String[] m;
		while((m=arrivati.poll(4, TimeUnit.SECONDS))!=null) assertFalse(m[0].startsWith("to/"+ALBERO+"gpio/"), m[0]+" "+m[1]);
	}
}
