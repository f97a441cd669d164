/*
 * Carries a Diffusion client session over a raw socket connection. connect() opens the socket,
 * writes a handshake and reads the reply, which supplies the client ID and the width of the length
 * prefix used on every later frame; only after that does it start a Reader thread. Outgoing frames
 * are built in one shared byte buffer under theBufferWriterLock and sent by writeBytes, both from
 * caller threads and from the Reader thread, which answers client pings and acknowledgement
 * requests. Incoming frames are split by length, parsed by MessageFactory and dispatched by
 * handleMessage to the connection listener.
 */
package com.dortaria.j2me.diffusion.internal;

import com.dortaria.j2me.diffusion.DiffusionClientCredentials;
import com.dortaria.j2me.diffusion.DiffusionConnectionListener;
import com.dortaria.j2me.diffusion.Message;
import com.dortaria.j2me.diffusion.PingMessage;
import com.dortaria.j2me.diffusion.TopicMessage;
import com.dortaria.j2me.diffusion.enums.MessageType;
import com.dortaria.j2me.diffusion.message.MessageFactory;
import com.dortaria.j2me.diffusion.message.MessageImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * An implementation of the communicator which uses sockets to
 * communicate with the Diffusion server
 *
 */
public class DiffusionSocket implements DiffusionTransport {
    private SocketConnection theConnection;
    private DataOutputStream theOutputStream;
    private DataInputStream theInputStream;
    private final String theConnectionURL;
    private final String theConnectionTopicSet;
    private DiffusionClientCredentials theCredentials = null;
    private String theClientID;
    private DiffusionConnectionListener theConnectionListener;
    private Reader theReader;
    /**
     * Set from the handshake reply; stays 0 until a connection has been made.
     */
    private int theDiffusionProtocolVersion = 0;
    /**
     * Width in bytes of the length prefix on each frame (1, 2 or 4), read from the handshake
     * reply; it is 0 before that, and then writeBytes writes no prefix.
     */
    private int theMessageSize = 0;
    /**
     * Single output buffer reused for every outgoing frame; it is only filled and written while
     * holding theBufferWriterLock, because the Reader thread writes to it as well as caller
     * threads.
     */
    private ByteBuffer theOutputByteBuffer;
    private Object theBufferWriterLock = new Object();

    /**
     * Constructor taking the connection URL and topic set, no credentials
     *
     * @param connectionURL the connection URL
     * @param topicSet      the topic set
     */
    public DiffusionSocket(String connectionURL, String topicSet) {
        theConnectionURL = connectionURL;
        theConnectionTopicSet = topicSet;
        theOutputByteBuffer = ByteBuffer.allocate(1024);
        // Created here, not in connect(), so close() can always call stop() on it, even when the
        // handshake failed before the thread was started.
        theReader = this.new Reader();
    }

    public void setConnectionListener(DiffusionConnectionListener listener) {
        theConnectionListener = listener;
    }

    public void setCredentials(DiffusionClientCredentials credentials) {
        theCredentials = credentials;
    }

    public void connect() throws IOException {
        theConnection = (SocketConnection) Connector.open(theConnectionURL);

        theOutputStream = theConnection.openDataOutputStream();
        theInputStream = theConnection.openDataInputStream();

        // A failed handshake closes the socket and rethrows, so the Reader thread is started only
        // after connectToDiffusion returns normally.
        try {
            connectToDiffusion();
        } catch (IOException e) {
            close();
            throw e;
        } catch (RuntimeException e) {
            close();
            throw e;
        }

        Thread thread = new Thread(theReader);
        thread.start();
    }

    public String getClientID() {
        return theClientID;
    }

    public void close() {
        // The reader is stopped before the streams are closed below, so the read errors that
        // closing causes are not reported as a disconnect.
        theReader.stop();
        // Sends a close frame, with the type and encoding bytes and no payload; a write failure is
        // ignored because the socket is being closed anyway.
        try {
            synchronized (theBufferWriterLock) {
                theOutputByteBuffer.put(DiffusionConstants.CLOSE_MESSAGE_VALUE);
                theOutputByteBuffer.put(DiffusionConstants.NONE_ENCODING);
                writeBytes();
            }
        } catch(IOException ignore) {}

        try {
            theOutputStream.close();
            theInputStream.close();
            theConnection.close();
        } catch (IOException ignore) {}
    }

    public void ping() throws IOException {
        synchronized (theBufferWriterLock) {
            theOutputByteBuffer.put(DiffusionConstants.PING_SERVER_VALUE);
            theOutputByteBuffer.put(DiffusionConstants.NONE_ENCODING);
            // The ping payload is the current time in milliseconds as decimal text, ended by
            // RECORD_DELIM.
            theOutputByteBuffer.put(String.valueOf(System.currentTimeMillis()).getBytes());
            theOutputByteBuffer.put(DiffusionConstants.RECORD_DELIM);
            writeBytes();
        }
    }

    public void send(String topic, String message) throws IOException {
        sendTopicMessage(new TopicMessage(topic, message));
    }

    /**
     * Frame layout: type DELTA_VALUE, encoding, topic bytes, each user header preceded by
     * FIELD_DELIM, then RECORD_DELIM and the message bytes with no trailing delimiter. For topic
     * "a", headers "x" and "y" and message "m" the body is 21 0 'a' 2 'x' 2 'y' 1 'm', before
     * writeBytes adds the length prefix.
     */
    public void sendTopicMessage(TopicMessage topicMessage) throws IOException {
        synchronized (theBufferWriterLock) {
            theOutputByteBuffer.put(DiffusionConstants.DELTA_VALUE);
            theOutputByteBuffer.put(DiffusionConstants.NONE_ENCODING);
            theOutputByteBuffer.put(topicMessage.getTopic().getBytes());

            Vector headers = topicMessage.getUserHeaders();

            // A null or empty header list adds nothing, so the topic is followed directly by
            // RECORD_DELIM.
            if (headers != null && headers.size() > 0) {
                theOutputByteBuffer.put(DiffusionConstants.FIELD_DELIM);
                for (int i=0; i<headers.size(); i++) {
                    theOutputByteBuffer.put(((String)headers.elementAt(i)).getBytes());

                    // Delimiters go between headers only, never after the last one.
                    if (i != headers.size() - 1) {
                        theOutputByteBuffer.put(DiffusionConstants.FIELD_DELIM);
                    }
                }
            }
            theOutputByteBuffer.put(DiffusionConstants.RECORD_DELIM);
            theOutputByteBuffer.put(topicMessage.getMessage().getBytes());
            writeBytes();
        }
    }

    /**
     * Subscribe and unsubscribe frames carry only the topic name between the type and encoding
     * bytes and a closing RECORD_DELIM.
     */
    public void subscribe(String topic) throws IOException {
        synchronized (theBufferWriterLock) {
            theOutputByteBuffer.put(DiffusionConstants.SUBSCRIBE_VALUE);
            theOutputByteBuffer.put(DiffusionConstants.NONE_ENCODING);
            theOutputByteBuffer.put(topic.getBytes());
            theOutputByteBuffer.put(DiffusionConstants.RECORD_DELIM);
            writeBytes();
        }
    }

    public synchronized void unsubscribe(String topic) throws IOException {
        synchronized (theBufferWriterLock) {
            theOutputByteBuffer.put(DiffusionConstants.UNSUBSCRIBE_VALUE);
            theOutputByteBuffer.put(DiffusionConstants.NONE_ENCODING);
            theOutputByteBuffer.put(topic.getBytes());
            theOutputByteBuffer.put(DiffusionConstants.RECORD_DELIM);
            writeBytes();
        }
    }

    /**
     * Sends what the buffer holds as one frame and empties it; every caller holds
     * theBufferWriterLock. The prefix width follows theMessageSize and counts itself: a 10-byte
     * body with a 2-byte prefix goes out as the short 12 followed by the 10 bytes.
     */
    private void writeBytes() throws IOException {
        theOutputByteBuffer.flip();
        // The length prefix includes its own size
        switch(theMessageSize) {
            case 1:
                theOutputStream.write(theOutputByteBuffer.limit() + 1);
                break;
            case 2:
                theOutputStream.writeShort(theOutputByteBuffer.limit() + 2);
                break;
            case 4:
                theOutputStream.writeInt(theOutputByteBuffer.limit() + 4);
        }

        theOutputStream.write(theOutputByteBuffer.array(),0,theOutputByteBuffer.limit());
        theOutputStream.flush();
        theOutputByteBuffer.clear();
    }

    /**
     * Handshake bytes are written without a length prefix, since the prefix width is only learned
     * from the reply. Layout: protocol byte, three fixed bytes, optional username, FIELD_DELIM,
     * password and RECORD_DELIM, optional topic set, then a terminating zero byte.
     */
    private void connectToDiffusion() throws IOException {
        // Connection handshake header
        theOutputByteBuffer.put(DiffusionConstants.PROTOCOL_BYTE_VALUE);
        theOutputByteBuffer.put((byte) 1);
        theOutputByteBuffer.put((byte) 26);
        theOutputByteBuffer.put((byte) 0);

        if (theCredentials != null) {
            theOutputByteBuffer.put(theCredentials.getUsername().getBytes());
            theOutputByteBuffer.put(DiffusionConstants.FIELD_DELIM);
            theOutputByteBuffer.put(theCredentials.getPassword().getBytes());
            theOutputByteBuffer.put(DiffusionConstants.RECORD_DELIM);
        }

        if (theConnectionTopicSet != null) {
            theOutputByteBuffer.put(theConnectionTopicSet.getBytes());
        }
        theOutputByteBuffer.put((byte) 0);

        theOutputByteBuffer.flip();
        theOutputStream.write(theOutputByteBuffer.array(),0,theOutputByteBuffer.limit());
        theOutputStream.flush();
        theOutputByteBuffer.clear();

        readConnectionResponse();
    }

    /**
     * Reads four single bytes: the protocol byte, protocol version, response code and prefix
     * width. The listener is called from here without a null check, so it must be set before
     * connect().
     */
    private void readConnectionResponse() throws IOException {
        int protocolByte = theInputStream.read();

        // A mismatch, including -1 at end of stream, raises a RuntimeException, which connect()
        // answers with close() and a rethrow.
        if (protocolByte != DiffusionConstants.PROTOCOL_BYTE_VALUE) {
            throw new RuntimeException("Invalid connection protocol");
        }

        theDiffusionProtocolVersion = theInputStream.read();

        int responseCode = theInputStream.read();
        theMessageSize = theInputStream.read();

        switch(responseCode) {
            case DiffusionConstants.RESPONSE_ABORT_VALUE:
                close();
                theConnectionListener.connectionAborted(); // The connection request failed.
                break;

            case DiffusionConstants.RESPONSE_OK_VALUE:
                StringBuffer stringBuffer = new StringBuffer();
                int ch;

                // Client ID is terminated by a zero byte
                while ((ch = theInputStream.read()) != 0 && ch != -1) {
                    stringBuffer.append((char)ch);
                }

                // End of stream before the zero byte also ends the loop, leaving whatever was read
                // as the ID.
                theClientID = stringBuffer.toString();
                theConnectionListener.connected(); // Connection handshake complete.
                break;

            // Any code other than OK or abort fails the connect with a RuntimeException.
            default:
                throw new RuntimeException("Unknown response code " + responseCode);
        }
    }

    /**
     * Returns the version of the Diffusion protocol the server is using - only valid after the Diffusion connection
     * has been made.
     *
     * @return the version of the protocol
     */
    public int getDiffusionProtocolVersion() {
        return theDiffusionProtocolVersion;
    }

    /**
     * Returns the number of bytes used for the message length prefix, received when the connection
     * is made. Only valid after the connection has been made.
     *
     * @return the integer representing the size, 1, 2 or 4 bytes.
     *
     * @see MessageFactory
     */
    public int getDiffusionMessageSize() {
        return theMessageSize;
    }

    /**
     * Handles a diffusion message
     *
     * @param message the message
     */
    private void handleMessage(Message message) {
        MessageImpl messageImpl = (MessageImpl)message;
        MessageType messageType = messageImpl.getMessageType();

        String[] headers = message.getHeaders();

        // Dispatches on the message type byte; any type not matched below is dropped without
        // notice.
        switch (messageType.getByteRepresentation()) {
            case DiffusionConstants.TOPIC_LOAD_VALUE:
            case DiffusionConstants.DELTA_VALUE:
                theConnectionListener.onMessage(message);
                break;

            case DiffusionConstants.PING_SERVER_VALUE:
                // A server ping is passed on with its first header as text and its second parsed
                // as an int; a non-numeric second header throws, which the Reader treats as a
                // failed read.
                PingMessage pingMessage =
                        new PingMessage(headers[0], Integer.parseInt(headers[1]));
                theConnectionListener.onPingMessage(pingMessage);
                break;

            case DiffusionConstants.PING_CLIENT_VALUE:
                // Client pings are answered at once with a frame of the same type echoing the
                // first header; a failed write closes the connection and reports a disconnect.
                synchronized (theBufferWriterLock) {
                    theOutputByteBuffer.put(DiffusionConstants.PING_CLIENT_VALUE);
                    theOutputByteBuffer.put(DiffusionConstants.NONE_ENCODING);
                    theOutputByteBuffer.put(headers[0].getBytes());
                    theOutputByteBuffer.put(DiffusionConstants.RECORD_DELIM);
                    try {
                        writeBytes();
                    } catch(IOException ex) {
                        close();
                        theConnectionListener.disconnected();
                    }
                }
                break;

            case DiffusionConstants.ABORT_MESSAGE_VALUE:
                close();
                theConnectionListener.connectionAborted();
                break;

            case DiffusionConstants.ACK_TOPIC_LOAD_VALUE:
            case DiffusionConstants.ACK_DELTA_VALUE:
                // The first header is the acknowledgement ID; removing it means the listener
                // receives the message without it.
                String ackID = messageImpl.removeFirstHeader();

                synchronized (theBufferWriterLock) {
                    // Server requires an acknowledgement.
                    theOutputByteBuffer.put(DiffusionConstants.ACK_RESPONSE_VALUE);
                    theOutputByteBuffer.put(DiffusionConstants.NONE_ENCODING);
                    theOutputByteBuffer.put(ackID.getBytes());
                    theOutputByteBuffer.put(DiffusionConstants.RECORD_DELIM);
                    try {
                        writeBytes();
                    } catch(IOException ex) {
                        close();
                        theConnectionListener.disconnected();
                    }
                }
                // The message is delivered after the acknowledgement is sent, even when that send
                // failed.
                theConnectionListener.onMessage(message);
                break;
        }
    }

    /**
     * Handles the reading of messages from the server
     */
    private class Reader implements Runnable {
        /**
         * Volatile so that stop(), called from another thread, ends the loop at its next check.
         */
        private volatile boolean isRunning = true;

        public void stop() {
            isRunning = false;
        }

        public void run() {
            // Each pass reads one frame: a length prefix of theMessageSize bytes, then a body of
            // that length minus the prefix size; for example prefix width 4 and length 30 give a
            // 26-byte body.
            while(isRunning) {
                try {
                    int messageLength = 0;

                    switch(theMessageSize) {
                        case 1:
                            messageLength = theInputStream.read();
                            break;

                        case 2:
                            messageLength = theInputStream.readUnsignedShort();
                            break;

                        case 4:
                            messageLength = theInputStream.readInt();
                            break;
                    }

                    // A length smaller than the prefix itself cannot describe a frame.
                    if (messageLength < theMessageSize) {
                        throw new IOException("Invalid message length " + messageLength);
                    }

                    byte[] message = new byte[messageLength - theMessageSize];
                    theInputStream.readFully(message,0,messageLength - theMessageSize);

                    handleMessage(MessageFactory.createUsingSingleBufferedMessage(message));
                    message = null;

                } catch (IOException e) {
                    readFailed();

                } catch(Exception e) {
                    // Any other exception, such as a parse failure in MessageFactory or
                    // handleMessage, is handled the same way as a broken connection.
                    readFailed();
                }
            }
        }

        /**
         * The connection dropped or sent what can't be handled: closes it and tells the listener,
         * unless close() stopped the reader first.
         */
        private void readFailed() {
            if (isRunning) {
                close();
                theConnectionListener.disconnected();
            }
        }
    }

}
