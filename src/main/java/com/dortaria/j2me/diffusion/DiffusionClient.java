/*
 * Wraps one transport connection to a topic server and passes its events to a single application
 * listener and to per-topic listeners. connect builds a DiffusionSocket and gives it the
 * credentials. It registers this client as the socket's connection listener, so transport
 * callbacks pass through the methods below before being forwarded. connect must run before any
 * other call that uses the transport, because the transport is created there. Topic aliases are
 * resolved through a map that persists across messages, and close empties both that map and the
 * topic listener list.
 */
package com.dortaria.j2me.diffusion;

import com.dortaria.j2me.diffusion.internal.DiffusionSocket;
import com.dortaria.j2me.diffusion.internal.DiffusionTransport;
import com.dortaria.j2me.diffusion.message.MessageImpl;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class DiffusionClient implements DiffusionConnectionListener{
	private DiffusionClientCredentials theCredentials;
	private String theHost;
	private int thePort;
	private String theConnectionTopics;
	/**
	 * A listener receives a message only when its getTopic equals the message's resolved topic
	 * exactly. close replaces this list, so listeners must be added again after a close.
	 */
	private Vector theTopicListeners;  
	private boolean isConnected;
	/**
	 * Maps each alias to its full topic path. Initial topic loads fill it and delta messages read
	 * from it.
	 */
	private Hashtable theAliasMap;
	private String theConnectionURL = null;
	private DiffusionConnectionListener theConnectionListener;
	private DiffusionTransport theTransport;
	
	public DiffusionClient(){
		theCredentials = null;
		isConnected = false;
		theTopicListeners = new Vector(2);
		theAliasMap = new Hashtable();
	}
	
	public void setHost (String host) {
		theHost = host;
	}
	
	public void setPort (int port) {
		thePort = port;
	}
	
	public void setConnectionURL(String url){
		this.theConnectionURL = url;
	}
	
	public void setTopic (String topic) {		
		theConnectionTopics = topic;
	}
	
	public void setCredentials(DiffusionClientCredentials credentials){
		this.theCredentials = credentials;
	}
	
	
	public DiffusionClientCredentials getCredentials(){
		return theCredentials;
	}
	
	public boolean isConnected(){
		return isConnected;
	}

	public void close(){
		theTransport.close();
		isConnected = false;
		if (theConnectionListener != null ){
			theConnectionListener.disconnected();
		}
		theTopicListeners = new Vector (0);
		theAliasMap = new Hashtable();
	};

	public void connect(){
		
		String connectionURL = theConnectionURL;
		if (connectionURL == null){
			connectionURL = "socket://" + theHost + ":" + thePort; //$NON-NLS$
		}
		theTransport = new DiffusionSocket(connectionURL, theConnectionTopics);
		theTransport.setCredentials(theCredentials);
		// Registering this client, rather than the application listener, lets connected and the
		// other callbacks update isConnected before forwarding.
		theTransport.setConnectionListener(this);
		try{
			theTransport.connect();
		}catch (Exception e){
			// Connection failures are reported only when a listener is set; otherwise they are
			// dropped, and isConnected is left unchanged.
			if (theConnectionListener != null){
				theConnectionListener.errorConnecting(e);
			}
		}
	}
	
	public String getClientID(){
		return theTransport.getClientID();
	};
	
	public void ping(){
		try{
			this.theTransport.ping();
		}catch (IOException ex){
			// An I/O failure here or in any send method closes the transport and reports a
			// disconnect, so no exception reaches the caller.
			this.theTransport.close();
			disconnected();
		}
	}

	public void addTopicListener(TopicListener topicListener){
		theTopicListeners.addElement(topicListener);
	}
	
	public void removeTopicListener(TopicListener topicListener){
		theTopicListeners.removeElement(topicListener);
	}
	
	public void send(String topic, String message){
		try{
			theTransport.send(topic, message);
		}catch (IOException ex){
			theTransport.close();
			disconnected();
		}		
	}
	
	public void sendTopicMessage(TopicMessage topicMessage){
		try{
			theTransport.sendTopicMessage(topicMessage);
		}catch (IOException ex){
			theTransport.close();
			disconnected();
		}		
	}
	
	public void subscribe(String topic){
		try{
			theTransport.subscribe(topic);
		}catch (IOException ex){
			theTransport.close();
			disconnected();
		}		
	}
	
	public void unsubscribe(String topic){
		try{
			theTransport.unsubscribe(topic);
		}catch (IOException ex){
			theTransport.close();
			disconnected();
		}
	}
	
	public void setConnectionListener (DiffusionConnectionListener connectionListener){
		theConnectionListener = connectionListener;
	}
	
	public void onMessage(Message message){
		// A topic containing '!' carries an alias. A load of "a/b!x" stores x -> a/b and rewrites
		// the topic to a/b. A later delta topic "!x" drops its first character and looks up x.
		int index = message.getTopic().indexOf('!');
		if (index != -1){
			MessageImpl messageImpl = (MessageImpl)message;
			String topic = message.getTopic();
			if (messageImpl.isInitialTopicLoad()){
				//Topic Load means we've got PATH!PATHALIAS
				String realTopic = topic.substring(0, index);
				String alias = topic.substring(index + 1);
				theAliasMap.put(alias, realTopic);
				messageImpl.setTopic(realTopic);
			}else{
				//Delta means can find alias in delta messages
				messageImpl.setTopic((String)theAliasMap.get(topic.substring(1)));//ignore the Topic-Alias byte
			}
		}
		// The application listener sees every message before the matching topic listeners do. This
		// call and the callbacks below expect setConnectionListener to have been called.
		theConnectionListener.onMessage(message);
		TopicListener listener = null;
		for(int i = 0; i < theTopicListeners.size(); i++){	
			listener = (TopicListener)theTopicListeners.elementAt(i);
			if(listener.getTopic().equals(message.getTopic())){
				listener.onMessage(message);
			}
		}
	}
	
	public void connected(){
		isConnected = true;
		theConnectionListener.connected();
	}
	
	public void disconnected(){
		isConnected = false;
		theConnectionListener.disconnected();
	}
	
	public void errorConnecting(Exception e){
		isConnected = false;
		theConnectionListener.errorConnecting(e);
	}
	
	public void connectionAborted(){
		isConnected = false;
		theConnectionListener.connectionAborted();
	}
	
	public void onPingMessage(PingMessage message){
		theConnectionListener.onPingMessage(message);
	}
}
