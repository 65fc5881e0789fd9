/*
 * Starts the scenari node: it reads ../res/config.json relative to the working directory, keeps
 * its mqtt-tree in a static field for building topics, connects a Paho client and wires one Automa
 * that is shared by the Esecutore thread and the SubscribeCallback. The order matters. The client
 * must be connected before esec.start, since Esecutore.run loops only while isConnected is true.
 * The callback is set before subscribing so that incoming messages already have a handler.
 */
package scenari;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Esecutore;
import utility.SubscribeCallback;

/**
 * Avvio del nodo scenari: legge la configurazione, si collega al broker MQTT e si iscrive ai
 * topic che SubscribeCallback gestisce. Ogni chiamata di main costruisce un nodo nuovo.
 */
public class Scenari {
	private static String mqttTree;
	private MqttClient client;
	
	public Scenari(MqttClient client) {
		this.client=client;
	}
	
	/**
	 * With tree "home/board01/", getMqttTree("from/", "gpio/#") gives "from/home/board01/gpio/#".
	 * Nothing is inserted between the parts, so the tree must end with a slash.
	 */
	public static String getMqttTree(String prefix, String suffix) {
		return prefix+mqttTree+suffix;
	}
	
	public static void main(String[] args) throws MqttException, JSONException, IOException {
		JSONObject config=new JSONObject(new String(Files.readAllBytes(Paths.get("../res/config.json"))));
		mqttTree=config.getString("mqtt-tree");
		MqttClient client=new MqttClient(config.getString("broker"), MqttClient.generateClientId(), new MemoryPersistence());
		client.connect(); //lancia MqttException se il broker non risponde
		Scenari scenari=new Scenari(client);
		Automa automa=new Automa();
		Esecutore esec=new Esecutore(scenari, automa);
		client.setCallback(new SubscribeCallback(scenari, config.getString("learn-trigger"), config.getString("attiva-scenari"), esec, automa));
		client.subscribe(new String[] {"to/all", getMqttTree("rpc/", "scenari"), getMqttTree("from/", "gpio/#"),
				getMqttTree("to/", "scenari"), getMqttTree("to/", "scenari/salva")});
		esec.start();
		System.out.println("nodo scenari avviato");
	}
	
	public boolean isConnected() {
		return client.isConnected();
	}
	
	public void sendMqttMessage(String topic, String msg) throws MqttException {
		client.publish(topic, new MqttMessage(msg.getBytes()));
	}
}
