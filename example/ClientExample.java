/*
 * Drives the client from the command line. The arguments set host, port and optional credentials,
 * and both listeners are attached before connect(), which reports its outcome through them. After
 * a successful connect it subscribes, pings and sends each input line to the topic. Every server
 * event reaches this code only through the listeners, which print it.
 */
import com.dortaria.j2me.diffusion.DiffusionClient;
import com.dortaria.j2me.diffusion.DiffusionClientCredentials;
import com.dortaria.j2me.diffusion.DiffusionConnectionListener;
import com.dortaria.j2me.diffusion.Message;
import com.dortaria.j2me.diffusion.PingMessage;
import com.dortaria.j2me.diffusion.TopicListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Uses the library as a phone application would: connects, subscribes to TOPIC, pings, sends each
 * line typed on standard input to TOPIC, and closes at the end of input.
 *
 * java -cp "target/classes:target/lib/*" example/ClientExample.java HOST PORT TOPIC [USER PASSWORD]
 */
public class ClientExample {

	public static void main(String[] args) throws Exception {
		final String topic = args[2];
		final DiffusionClient client = new DiffusionClient();
		client.setHost(args[0]);
		client.setPort(Integer.parseInt(args[1]));
		// Credentials are set only when both USER and PASSWORD are given; a lone fourth argument
		// is ignored and the client connects without credentials.
		if (args.length > 4) {
			client.setCredentials(new DiffusionClientCredentials(args[3], args[4]));
		}
		client.setConnectionListener(new DiffusionConnectionListener() {
			public void connected() {
				System.out.println("connected, client ID " + client.getClientID());
			}

			public void errorConnecting(Exception e) {
				System.out.println("error connecting: " + e);
			}

			public void disconnected() {
				System.out.println("disconnected");
			}

			public void connectionAborted() {
				System.out.println("connection aborted");
			}

			public void onMessage(Message message) {
				System.out.println("message on " + message.getTopic() + ", headers "
						+ Arrays.toString(message.getHeaders()) + ", records " + Arrays.toString(message.getRecords()));
			}

			public void onPingMessage(PingMessage message) {
				System.out.println("ping reply: " + message);
			}
		});
		client.addTopicListener(new TopicListener() {
			public String getTopic() {
				return topic;
			}

			public void onMessage(Message message) {
				System.out.println("topic listener of " + topic + " got " + Arrays.toString(message.getRecords()));
			}
		});

		// A failed or refused connect is reported to the connection listener above, and
		// isConnected() then ends the program before any subscribe or send.
		client.connect();
		if (!client.isConnected()) {
			return;
		}
		client.subscribe(topic);
		client.ping();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// readLine gives null at end of input, which ends the loop and closes the connection; an
		// empty line is still sent as an empty message.
		for (String line; (line = in.readLine()) != null; ) {
			client.send(topic, line);
		}
		client.close();
	}
}
