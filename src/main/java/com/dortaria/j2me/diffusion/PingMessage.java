/*
 * Immutable result of a ping: a timestamp string and a queue size. toString prints them as, for
 * example, "Timestamp: t Queue Size 3".
 */
package com.dortaria.j2me.diffusion;

public class PingMessage {

	private String theTimestamp;
	private int theQueueSize;
	
	public PingMessage(String timestamp, int queueSize){
		theTimestamp = timestamp;
		theQueueSize = queueSize;
	}
	
	public String getTimestamp(){
		return theTimestamp;
	}
	
	public int getQueueSize(){
		return theQueueSize;
	}
	
	public String toString(){
		return "Timestamp: " + theTimestamp + " Queue Size " + Integer.toString(theQueueSize);

	}

}
