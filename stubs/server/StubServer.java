/*
 * Stand-in for the push server that the client library connects to, which can't be had here: a
 * small working server written from the client's side of the wire protocol (DiffusionSocket).
 *
 * Run alone: java stubs/server/StubServer.java PORT [SIZE] [USER PASSWORD]
 * Commands on standard input: publish TOPIC TEXT, publish-ack TOPIC TEXT, ping, abort.
 */
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Listens on the loopback address and gives each accepted client a reader thread that answers the
 * handshake, then parses length-prefixed frames and handles them under the server's lock. A writer
 * thread sends the frames on that client's queue until the CLOSE marker. Topics get numeric
 * aliases in order of first use and keep their last data, which a subscriber receives as its
 * initial load.
 */
public class StubServer {
    static final char RD = 1, FD = 2;
    static final byte PROTOCOL = 35, VERSION = 1, ACCEPTED = 100, REFUSED = 111;
    /** Put on a client's queue, it makes the writer close the socket once the queue before it is sent. */
    static final byte[] CLOSE = new byte[0];

    private final ServerSocket theServerSocket;
    private final int theSize;
    private final String theCredentials;
    private final Map<String, Topic> theTopics = new HashMap<String, Topic>();
    private final List<Client> theClients = new ArrayList<Client>();
    private int theLastClientID = 0;
    private int theLastAckID = 0;

    /**
     * @param size the length-prefix size announced to clients: 1, 2 or 4
     * @param user null to accept every handshake, else the user name a handshake must give
     */
    public StubServer(int port, int size, String user, String password) throws IOException {
        theServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        theSize = size;
        theCredentials = user == null ? null : user + FD + password;
        start(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Client client = new Client(theServerSocket.accept());
                        start(new Runnable() { public void run() { client.read(); } });
                    }
                } catch (IOException ignore) {}
            }
        });
    }

    public int getPort() {
        return theServerSocket.getLocalPort();
    }

    /** Prints what a client answered or did. */
    protected void report(String line) {
        System.out.println(line);
    }

    /** Sends a delta (21) from the server to the topic's subscribers. */
    public synchronized void publish(String topic, String text) {
        publish(topic, "", text, 21);
    }

    /** Sends a delta needing acknowledgement (31) to the topic's subscribers; returns its ack ID. */
    public synchronized String publishAck(String topic, String text) {
        String ackID = String.valueOf(++theLastAckID);
        publish(topic, FD + ackID, text, 31);
        return ackID;
    }

    /** Sends a client ping (25) to every client; returns its timestamp. */
    public synchronized String ping() {
        String timestamp = String.valueOf(System.currentTimeMillis());
        for (Client client : theClients) {
            client.theQueue.add(frame(25, timestamp + RD));
        }
        return timestamp;
    }

    /** Sends an abort (28) to every client, then closes them. */
    public synchronized void abort() {
        for (Client client : new ArrayList<Client>(theClients)) {
            client.theQueue.add(frame(28, ""));
            drop(client);
        }
    }

    /** Closes every client's socket without a message, as a server that goes away would. */
    public synchronized void drop() {
        for (Client client : new ArrayList<Client>(theClients)) {
            drop(client);
        }
    }

    private void publish(String name, String userHeaders, String data, int type) {
        Topic topic = topic(name);
        topic.theData = data;
        for (Client client : topic.theSubscribers) {
            client.theQueue.add(frame(type, "!" + topic.theAlias + userHeaders + RD + data));
        }
    }

    private Topic topic(String name) {
        Topic topic = theTopics.get(name);
        if (topic == null) {
            topic = new Topic(String.valueOf(theTopics.size() + 1));
            theTopics.put(name, topic);
        }
        return topic;
    }

    private void subscribe(Client client, String name) {
        Topic topic = topic(name);
        topic.theSubscribers.add(client);
        client.theQueue.add(frame(20, name + "!" + topic.theAlias + RD + topic.theData));
    }

    private synchronized void drop(Client client) {
        theClients.remove(client);
        for (Topic topic : theTopics.values()) {
            topic.theSubscribers.remove(client);
        }
        client.theQueue.add(CLOSE);
    }

    /**
     * Handles one message from a client: its type, its headers (joined by FD) and its data.
     */
    private synchronized void handle(Client client, int type, String headers, String data) {
        int fieldDelim = headers.indexOf(FD);
        String first = fieldDelim < 0 ? headers : headers.substring(0, fieldDelim);
        switch (type) {
            case 19: report(client.theID + " closed"); drop(client); break;
            case 21: publish(first, headers.substring(first.length()), data, 21); break;
            case 22: subscribe(client, first); break;
            case 23: topic(first).theSubscribers.remove(client); break;
            case 24: client.theQueue.add(frame(24, first + FD + client.theQueue.size() + RD)); break;
            case 25: report(client.theID + " ping " + first); break;
            case 32: report(client.theID + " ack " + first); break;
        }
    }

    /**
     * Builds a message: the length prefix (counting itself), the type, encoding none, then the text.
     */
    private byte[] frame(int type, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = new byte[theSize + 2 + bytes.length];
        for (int i = 0; i < theSize; i++) {
            frame[i] = (byte) (frame.length >> (8 * (theSize - 1 - i)));
        }
        frame[theSize] = (byte) type;
        System.arraycopy(bytes, 0, frame, theSize + 2, bytes.length);
        return frame;
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private static class Topic {
        final String theAlias;
        String theData = "";
        final Set<Client> theSubscribers = new LinkedHashSet<Client>();

        Topic(String alias) {
            theAlias = alias;
        }
    }

    private class Client {
        final Socket theSocket;
        String theID;
        final LinkedBlockingQueue<byte[]> theQueue = new LinkedBlockingQueue<byte[]>();

        Client(Socket socket) {
            theSocket = socket;
        }

        /** Answers the handshake, then reads the client's messages until the socket closes. */
        void read() {
            try {
                DataInputStream in = new DataInputStream(theSocket.getInputStream());
                in.readFully(new byte[4]);
                StringBuilder handshake = new StringBuilder();
                for (int ch; (ch = in.read()) > 0; ) {
                    handshake.append((char) ch);
                }
                int recordDelim = handshake.indexOf(String.valueOf(RD));
                String credentials = recordDelim < 0 ? null : handshake.substring(0, recordDelim);
                OutputStream out = theSocket.getOutputStream();
                if (theCredentials != null && !theCredentials.equals(credentials)) {
                    out.write(new byte[] {PROTOCOL, VERSION, REFUSED, (byte) theSize});
                    theSocket.close();
                    return;
                }
                synchronized (StubServer.this) {
                    theID = "client-" + ++theLastClientID;
                    out.write(new byte[] {PROTOCOL, VERSION, ACCEPTED, (byte) theSize});
                    out.write((theID + '\0').getBytes(StandardCharsets.ISO_8859_1));
                    theClients.add(this);
                    for (String topic : handshake.substring(recordDelim + 1).split(",")) {
                        if (topic.length() > 0) {
                            subscribe(this, topic);
                        }
                    }
                }
                start(new Runnable() { public void run() { write(); } });
                while (true) {
                    int length = 0;
                    for (int i = 0; i < theSize; i++) {
                        length = (length << 8) | in.readUnsignedByte();
                    }
                    byte[] body = new byte[length - theSize];
                    in.readFully(body);
                    String text = new String(body, 2, body.length - 2, StandardCharsets.ISO_8859_1);
                    int recordDelimAt = text.indexOf(RD);
                    handle(this, body[0], recordDelimAt < 0 ? text : text.substring(0, recordDelimAt),
                            recordDelimAt < 0 ? "" : text.substring(recordDelimAt + 1));
                }
            } catch (IOException e) {
                drop(this);
            }
        }

        void write() {
            try {
                OutputStream out = theSocket.getOutputStream();
                for (byte[] frame = theQueue.take(); frame != CLOSE; frame = theQueue.take()) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException ignore) {
            } catch (InterruptedException ignore) {}
            try {
                theSocket.close();
            } catch (IOException ignore) {}
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2,
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Listening on 127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            if (words.length == 3 && words[0].equals("publish")) {
                server.publish(words[1], words[2]);
            } else if (words.length == 3 && words[0].equals("publish-ack")) {
                System.out.println("ack ID " + server.publishAck(words[1], words[2]));
            } else if (words[0].equals("ping")) {
                System.out.println("ping " + server.ping());
            } else if (words[0].equals("abort")) {
                server.abort();
            } else {
                System.out.println("Commands: publish TOPIC TEXT, publish-ack TOPIC TEXT, ping, abort");
            }
        }
    }
}
