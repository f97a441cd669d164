/*
 * Read view of a received message's topic, headers and records, and whether it is a load or a
 * delta.
 */
package com.dortaria.j2me.diffusion;

public interface Message {
	
	public String getTopic();
	public String[] getHeaders();
	public Record[] getRecords();
	public int getNumberOfHeaders();
	public int getNumberOfRecords();
	public boolean isDeltaMessage();
	public boolean isInitialTopicLoad();
}
