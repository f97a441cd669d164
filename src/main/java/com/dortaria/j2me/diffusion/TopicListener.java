/*
 * Receives the messages whose resolved topic equals getTopic exactly, as DiffusionClient.onMessage
 * compares them.
 */
package com.dortaria.j2me.diffusion;

public interface TopicListener {
	public String getTopic();
	public void onMessage(Message message);
}
