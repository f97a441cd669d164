package com.dortaria.j2me.diffusion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import server.StubServer;

/**
 * The client's jobs through DiffusionClient against the stand-in server, started in process.
 */
public class DiffusionClientTest {
	/** What the connection and topic listeners got, in order. */
	private final BlockingQueue<String> theEvents = new LinkedBlockingQueue<String>();
	/** What the stand-in server reported of the clients. */
	private final BlockingQueue<String> theReports = new LinkedBlockingQueue<String>();
	private StubServer theServer;

	private void startServer(int size, String user, String password) throws IOException {
		theServer = new StubServer(0, size, user, password) {
			protected void report(String line) {
				theReports.add(line);
			}
		};
	}

	private DiffusionClient connect(DiffusionClientCredentials credentials, String topics) {
		DiffusionClient client = new DiffusionClient();
		client.setHost("127.0.0.1");
		client.setPort(theServer.getPort());
		client.setCredentials(credentials);
		client.setTopic(topics);
		client.setConnectionListener(new Recorder());
		client.connect();
		return client;
	}

	private DiffusionClient connected() throws Exception {
		startServer(2, null, null);
		DiffusionClient client = connect(null, null);
		assertEquals("connected", next(theEvents));
		return client;
	}

	private DiffusionClient subscribedToNews() throws Exception {
		DiffusionClient client = connected();
		client.subscribe("news");
		assertEquals("message load news[][]", next(theEvents));
		return client;
	}

	private static String next(BlockingQueue<String> queue) throws InterruptedException {
		return queue.poll(5, TimeUnit.SECONDS);
	}

	/** The message as text, taken when it arrives, since the reader reuses one message. */
	private static String describe(Message message) {
		return (message.isDeltaMessage() ? "delta " : "load ") + message.getTopic()
				+ Arrays.toString(message.getHeaders()) + Arrays.toString(message.getRecords());
	}

	/** A ping round trip: every message the server sent before its reply has arrived by then. */
	private void assertNextIsPingReply(DiffusionClient client) throws InterruptedException {
		client.ping();
		assertTrue(next(theEvents).startsWith("ping "));
	}

	private TopicListener topicListener(final String topic) {
		return new TopicListener() {
			public String getTopic() {
				return topic;
			}

			public void onMessage(Message message) {
				theEvents.add(topic + " got " + describe(message));
			}
		};
	}

	private class Recorder implements DiffusionConnectionListener {
		public void connected() {
			theEvents.add("connected");
		}

		public void errorConnecting(Exception e) {
			theEvents.add("error");
		}

		public void disconnected() {
			theEvents.add("disconnected");
		}

		public void connectionAborted() {
			theEvents.add("aborted");
		}

		public void onMessage(Message message) {
			theEvents.add("message " + describe(message));
		}

		public void onPingMessage(PingMessage message) {
			theEvents.add("ping " + message.getTimestamp() + " " + message.getQueueSize());
		}
	}

	@Test
	public void connectsWithCredentialsAndTopicSet() throws Exception {
		startServer(2, "user", "secret");
		DiffusionClient client = connect(new DiffusionClientCredentials("user", "secret"), "news,sport");
		assertEquals("connected", next(theEvents));
		assertTrue(client.isConnected());
		assertTrue(client.getClientID().length() > 0);
		assertEquals("message load news[][]", next(theEvents));
		assertEquals("message load sport[][]", next(theEvents));
	}

	@Test
	public void refusedCredentialsAbortAndFailedConnectionsReportErrors() throws Exception {
		startServer(2, "user", "secret");
		DiffusionClient refused = connect(new DiffusionClientCredentials("user", "wrong"), null);
		assertEquals("aborted", next(theEvents));
		assertFalse(refused.isConnected());
		assertNull(theEvents.poll(1, TimeUnit.SECONDS)); // no reader runs on the refused connection

		ServerSocket badServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		DiffusionClient failed = new DiffusionClient();
		failed.setConnectionURL("socket://127.0.0.1:" + badServer.getLocalPort());
		failed.setConnectionListener(new Recorder());
		new Thread() {
			public void run() {
				try {
					badServer.accept().close();
				} catch (IOException ignore) {
				}
			}
		}.start();
		failed.connect(); // the handshake reply is the end of the stream
		assertEquals("error", next(theEvents));

		badServer.close();
		failed.connect(); // nothing listens
		assertEquals("error", next(theEvents));
		assertFalse(failed.isConnected());
	}

	@Test
	public void subscribeDeliversToTheTopicsListenersUntilRemoved() throws Exception {
		DiffusionClient client = connected();
		TopicListener news = topicListener("news");
		client.addTopicListener(news);
		client.addTopicListener(topicListener("news/other"));
		client.subscribe("news");
		assertEquals("message load news[][]", next(theEvents));
		assertEquals("news got load news[][]", next(theEvents));

		client.removeTopicListener(news);
		client.subscribe("news");
		assertEquals("message load news[][]", next(theEvents));
		assertNextIsPingReply(client);
	}

	@Test
	public void deltaAliasIsResolvedToTheTopic() throws Exception {
		subscribedToNews();
		theServer.publish("news", "a\u0002b\u0001c");
		assertEquals("message delta news[][a<FD>b, c]", next(theEvents));
	}

	@Test
	public void unsubscribedTopicSendsNoMore() throws Exception {
		DiffusionClient client = subscribedToNews();
		client.unsubscribe("news");
		client.send("news", "x");
		assertNextIsPingReply(client);
	}

	@Test
	public void publishedMessagesWithHeadersReachTheSubscribers() throws Exception {
		DiffusionClient client = subscribedToNews();
		client.send("news", "plain");
		assertEquals("message delta news[][plain]", next(theEvents));

		TopicMessage message = new TopicMessage("news", "body");
		message.addUserHeader("h1");
		message.addUserHeader("h2");
		client.sendTopicMessage(message);
		assertEquals("message delta news[h1, h2][body]", next(theEvents));

		String longText = new String(new char[1100]).replace('\0', 'x'); // more than the 1024 first allocated
		client.send("news", longText);
		assertEquals("message delta news[][" + longText + "]", next(theEvents));
	}

	@Test
	public void pingReplyCarriesTheTimestampSentAndTheQueueSize() throws Exception {
		DiffusionClient client = connected();
		long before = System.currentTimeMillis();
		client.ping();
		String[] reply = next(theEvents).split(" ");
		assertEquals("ping", reply[0]);
		long timestamp = Long.parseLong(reply[1]);
		assertTrue(before <= timestamp && timestamp <= System.currentTimeMillis());
		assertEquals("0", reply[2]);
	}

	@Test
	public void serverPingIsEchoed() throws Exception {
		DiffusionClient client = connected();
		String timestamp = theServer.ping();
		assertEquals(client.getClientID() + " ping " + timestamp, next(theReports));
	}

	@Test
	public void deltaAskingForAcknowledgementIsAcknowledgedThenDelivered() throws Exception {
		DiffusionClient client = connected();
		client.addTopicListener(topicListener("news"));
		client.subscribe("news");
		assertEquals("message load news[][]", next(theEvents));
		assertEquals("news got load news[][]", next(theEvents));
		String ackID = theServer.publishAck("news", "x");
		assertEquals(client.getClientID() + " ack " + ackID, next(theReports));
		assertEquals("message delta news[][x]", next(theEvents));
		assertEquals("news got delta news[][x]", next(theEvents));
	}

	@Test
	public void serverDropAndThenAFailedSendAreReported() throws Exception {
		DiffusionClient client = connected();
		theServer.drop();
		assertEquals("disconnected", next(theEvents));
		assertFalse(client.isConnected());
		client.send("news", "x");
		assertEquals("disconnected", next(theEvents));
	}

	@Test
	public void serverAbortClosesTheClient() throws Exception {
		DiffusionClient client = connected();
		theServer.abort();
		assertEquals("aborted", next(theEvents));
		assertFalse(client.isConnected());
	}

	@Test
	public void closeDisconnectsAndDropsTopicListeners() throws Exception {
		DiffusionClient client = connected();
		client.addTopicListener(topicListener("news"));
		client.close();
		assertEquals("disconnected", next(theEvents));
		assertFalse(client.isConnected());
		assertEquals(client.getClientID() + " closed", next(theReports));

		client.connect();
		assertEquals("connected", next(theEvents));
		client.subscribe("news");
		assertEquals("message load news[][]", next(theEvents));
		assertNextIsPingReply(client);
	}

	@Test
	public void worksWithEachLengthPrefixSize() throws Exception {
		int[] sizes = {1, 2, 4};
		for (int i = 0; i < sizes.length; i++) {
			startServer(sizes[i], null, null);
			DiffusionClient client = connect(null, null);
			assertEquals("connected", next(theEvents));
			client.subscribe("news");
			assertEquals("message load news[][]", next(theEvents));
			client.close();
			assertEquals("disconnected", next(theEvents));
		}
	}
}
