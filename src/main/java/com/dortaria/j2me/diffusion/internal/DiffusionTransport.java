/*
 * Defines the operations a Diffusion client connection offers: setting credentials and a listener,
 * connecting, reading the client ID, subscribing and unsubscribing, sending topic messages and
 * pings, and closing. DiffusionSocket implements it over a socket connection.
 */
package com.dortaria.j2me.diffusion.internal;

import com.dortaria.j2me.diffusion.DiffusionClientCredentials;
import com.dortaria.j2me.diffusion.DiffusionConnectionListener;
import com.dortaria.j2me.diffusion.TopicMessage;

import java.io.IOException;

public interface DiffusionTransport {

    public void connect() throws IOException;

    public void close();

    public String getClientID();

    public void ping() throws IOException;

    public void send(String topic, String message) throws IOException;

    public void sendTopicMessage(TopicMessage topicMessage) throws IOException;

    public void subscribe(String topic) throws IOException;

    public void unsubscribe(String topic) throws IOException;

    public void setCredentials(DiffusionClientCredentials credentials);

    public void setConnectionListener(DiffusionConnectionListener listener);

}
