/*
 * Outgoing message made of a topic, a body string and optional user headers, sent through
 * DiffusionClient.sendTopicMessage.
 */
package com.dortaria.j2me.diffusion;

import java.util.Vector;

public class TopicMessage {

	private String theTopic;
	private String theMessage;
	private Vector theHeaders;
	
	public TopicMessage(String topic, String message){
		theHeaders = null;
		theTopic = topic;
		theMessage = message;
	}
	
	public String getTopic(){
		return theTopic;
	}
	
	public String getMessage(){
		return theMessage;
	}
	
	public void setUserHeaders(Vector headers){
		theHeaders = headers;
	}
	
	public Vector getUserHeaders(){
		return theHeaders;
	}
	
	/**
	 * The header list stays null until it is set or a first header is added, so getUserHeaders can
	 * return null. This method creates the list on first use.
	 */
	public void addUserHeader(String header){
		if (theHeaders == null){
			theHeaders = new Vector(2);
		}
		theHeaders.addElement(header);
		
	}
	
}
