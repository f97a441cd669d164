/*
 * Connection, message and ping callbacks. DiffusionClient implements this interface and forwards
 * each call to the registered application listener.
 */
package com.dortaria.j2me.diffusion;

public interface DiffusionConnectionListener {
     public void connected();
     public void errorConnecting(Exception e);
	 public void disconnected();
	 public void connectionAborted();
     public void onMessage(Message message);
     public void onPingMessage(PingMessage message);
}
