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
	private static final String ALBERO="home/board01/";
	private static final String PREMUTO="{\"event\":1}";
	private static final File CARTELLA=new File("../res/db-scenari");
	private static final BlockingQueue<String[]> arrivati=new LinkedBlockingQueue<>();
	private static List<String> primaDeiTest;
	private static MqttClient gpio;
	
	@BeforeAll
	static void avvia() throws Exception {
		primaDeiTest=Arrays.asList(CARTELLA.list());
		new SubscribeCallback(null, null, null, null, null).connectionLost(new Exception("avvio dei test")); //chiama Scenari.main
		gpio=new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
		gpio.connect();
		gpio.subscribe("#", (topic, msg) -> arrivati.add(new String[] {topic, msg.toString()}));
	}
	
	@AfterEach
	void pulisci() {
		for(File f: CARTELLA.listFiles()) if(!primaDeiTest.contains(f.getName())) f.delete();
	}
	
	//pubblica msg e attende la risposta del nodo sul topic risposta
	private static JSONObject chiedi(String topic, String msg, String risposta) throws Exception {
		arrivati.clear();
		gpio.publish(topic, new MqttMessage(msg.getBytes()));
		return attendi(risposta);
	}
	
	private static JSONObject attendi(String topic) throws Exception {
		String[] m;
		while((m=arrivati.poll(5, TimeUnit.SECONDS))!=null) if(m[0].equals(topic)) return new JSONObject(m[1]);
		return fail("nessun messaggio su "+topic);
	}
	
	private static File scrivi(String nome, String righe) throws Exception {
		File f=new File(CARTELLA, nome);
		Files.writeString(f.toPath(), righe);
		return f;
	}
	
	@Test
	void descriveLoStato() throws Exception {
		assertEquals(0, chiedi("to/all", "", "from/"+ALBERO+"scenari/description").getInt("stato"));
	}
	
	@Test
	void learnAccesoESpento() throws Exception {
		assertEquals(1, chiedi("from/"+ALBERO+"gpio/IN0", PREMUTO, "from/"+ALBERO+"scenari/learn").getInt("stato"));
		assertEquals(0, chiedi("from/"+ALBERO+"gpio/IN0", PREMUTO, "from/"+ALBERO+"scenari/learn").getInt("stato"));
	}
	
	@Test
	void registraLeUsciteSoloDuranteLearn() throws Exception {
		chiedi("from/"+ALBERO+"gpio/IN0", PREMUTO, "from/"+ALBERO+"scenari/learn");
		gpio.publish("from/"+ALBERO+"gpio/OUT1", new MqttMessage(PREMUTO.getBytes()));
		chiedi("from/"+ALBERO+"gpio/IN0", PREMUTO, "from/"+ALBERO+"scenari/learn");
		gpio.publish("from/"+ALBERO+"gpio/OUT2", new MqttMessage("{\"event\":0}".getBytes()));
		chiedi("to/all", "", "from/"+ALBERO+"scenari/description"); //OUT2 è già stato gestito
		File[] nuovi=CARTELLA.listFiles((c, nome) -> !primaDeiTest.contains(nome));
		assertEquals(1, nuovi.length);
		List<String> righe=Files.readAllLines(nuovi[0].toPath());
		assertEquals(1, righe.size());
		JSONObject riga=new JSONObject(righe.get(0));
		assertEquals("OUT1", riga.getString("luce"));
		assertEquals(1, riga.getInt("cmd"));
		assertTrue(riga.getString("tempo").matches("\\d\\d-\\d\\d-\\d\\d"));
	}
	
	@Test
	void rinominaLUltimoScenario() throws Exception {
		File appreso=scrivi("scenario-"+LocalDate.now()+"T23-59-58.123.json", "");
		String oggi=LocalDate.now().toString();
		//dopo l'antifurto la richiesta è ignorata
		chiedi("from/"+ALBERO+"gpio/IN1", PREMUTO, "from/"+ALBERO+"scenari/antifurto");
		chiedi("from/"+ALBERO+"gpio/IN1", PREMUTO, "from/"+ALBERO+"scenari/antifurto");
		gpio.publish("to/"+ALBERO+"scenari/salva", new MqttMessage("{\"nome\":\"cucina\"}".getBytes()));
		chiedi("to/all", "", "from/"+ALBERO+"scenari/description");
		assertTrue(appreso.exists());
		//dopo il learn sì; un nome fuori dalla cartella lascia il vecchio
		chiedi("from/"+ALBERO+"gpio/IN0", PREMUTO, "from/"+ALBERO+"scenari/learn");
		chiedi("from/"+ALBERO+"gpio/IN0", PREMUTO, "from/"+ALBERO+"scenari/learn");
		JSONObject risposta=chiedi("to/"+ALBERO+"scenari/salva", "{\"nome\":\"../cucina\"}", "from/"+ALBERO+"scenario/salva");
		assertEquals("scenario-"+oggi+"T23-59-58.123", risposta.getString("nome"));
		assertTrue(appreso.exists());
		risposta=chiedi("to/"+ALBERO+"scenari/salva", "{\"nome\":\"cucina\"}", "from/"+ALBERO+"scenario/salva");
		assertEquals("cucina", risposta.getString("nome"));
		assertEquals(oggi, risposta.getString("data"));
		assertTrue(new File(CARTELLA, "cucina---"+oggi+".json").exists());
		assertFalse(appreso.exists());
	}
	
	@Test
	void inviaLaConfigurazione() throws Exception {
		scrivi("sala---2026-01-02.json", "");
		scrivi("scenario-2026-03-04T05-06-07.891.json", "");
		JSONObject conf=chiedi("rpc/"+ALBERO+"scenari", "", "from/"+ALBERO+"scenari");
		assertFalse(conf.getBoolean("learn"));
		assertFalse(conf.getBoolean("antifurto"));
		assertEquals("IN0", conf.getString("learn-trigger"));
		assertEquals("IN1", conf.getString("attiva-scenari"));
		List<Object> disponibili=conf.getJSONArray("scenari-disponibili").toList();
		assertTrue(disponibili.contains(Map.of("nome", "sala", "data", "2026-01-02")));
		assertTrue(disponibili.contains(Map.of("nome", "scenario-2026-03-04T05-06-07", "data", "2026-03-04")));
	}
	
	@Test
	void antifurtoEScenarioAttivo() throws Exception {
		scrivi("prova---2026-12-17.json", "");
		assertEquals(2, chiedi("from/"+ALBERO+"gpio/IN1", PREMUTO, "from/"+ALBERO+"scenari/antifurto").getInt("stato"));
		gpio.publish("from/"+ALBERO+"gpio/IN0", new MqttMessage(PREMUTO.getBytes())); //learn ignorato
		assertEquals(2, chiedi("to/all", "", "from/"+ALBERO+"scenari/description").getInt("stato"));
		String attiva="from/"+ALBERO+"scenari/attiva";
		assertFalse(chiedi("to/"+ALBERO+"scenari", "{\"event\":1,\"nome\":\"nessuno\"}", attiva).has("nome"));
		assertEquals("prova---2026-12-17.json", chiedi("to/"+ALBERO+"scenari", "{\"event\":1,\"nome\":\"prova\"}", attiva).getString("nome"));
		JSONObject conf=chiedi("rpc/"+ALBERO+"scenari", "", "from/"+ALBERO+"scenari");
		assertEquals(Map.of("nome", "prova", "data", "2026-12-17"), conf.getJSONObject("scenario-attivo").toMap());
		//lo stesso nome lo spegne
		chiedi("to/"+ALBERO+"scenari", "{\"event\":1,\"nome\":\"prova\"}", attiva);
		assertFalse(chiedi("rpc/"+ALBERO+"scenari", "", "from/"+ALBERO+"scenari").has("scenario-attivo"));
		assertEquals(0, chiedi("from/"+ALBERO+"gpio/IN1", PREMUTO, "from/"+ALBERO+"scenari/antifurto").getInt("stato"));
	}
	
	@Test
	void riproduceLoScenarioDuranteLAntifurto() throws Exception {
		DateTimeFormatter formato=DateTimeFormatter.ofPattern("HH-mm-ss");
		LocalTime ora=LocalTime.now();
		String riga="{\"tempo\":\"%s\",\"luce\":\"%s\",\"cmd\":%d}\n";
		scrivi("luci---2026-12-17.json", String.format(riga, ora.plusSeconds(2).format(formato), "OUT3", 1)
				+String.format(riga, ora.plusSeconds(3).format(formato), "OUT4", 0)
				+String.format(riga, ora.plusSeconds(6).format(formato), "OUT3", 0));
		chiedi("from/"+ALBERO+"gpio/IN1", PREMUTO, "from/"+ALBERO+"scenari/antifurto");
		chiedi("to/"+ALBERO+"scenari", "{\"event\":1,\"nome\":\"luci\"}", "from/"+ALBERO+"scenari/attiva");
		assertEquals(1, attendi("to/"+ALBERO+"gpio/OUT3").getInt("cmd"));
		assertEquals(0, attendi("to/"+ALBERO+"gpio/OUT4").getInt("cmd"));
		assertEquals(0, chiedi("from/"+ALBERO+"gpio/IN1", PREMUTO, "from/"+ALBERO+"scenari/antifurto").getInt("stato"));
		String[] m;
		while((m=arrivati.poll(4, TimeUnit.SECONDS))!=null) assertFalse(m[0].startsWith("to/"+ALBERO+"gpio/"), m[0]+" "+m[1]);
	}
}
