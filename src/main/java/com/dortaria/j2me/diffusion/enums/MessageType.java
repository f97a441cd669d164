/*
 * Message kinds on the wire. Each carries its byte, its ordinal and two flags that say whether the
 * message has a header and a data body. Ordinals run 0 to 8 in declaration order, so valueOf(int)
 * and valueOf(byte) need different numbers for the same constant: DELTA_MESSAGE is ordinal 1 and
 * byte 0x15.
 */
package com.dortaria.j2me.diffusion.enums;

import java.util.Vector;

public class MessageType extends ByteEnum {
	
	/**
	 * Declared first so it exists before the constants below add themselves to it.
	 */
	private static Vector values = new Vector(7);
	/**
	 * Bytes run 0x14 to 0x19, then 0x1C, 0x1E and 0x1F. Any other byte, including 0x1A, makes
	 * valueOf(byte) throw.
	 */
	public static final MessageType TOPIC_LOAD_MESSAGE = new MessageType("TOPIC_LOAD_MESSAGE",(byte)0x14, 0, true, true); //$NON-NLS$
	public static final MessageType DELTA_MESSAGE = new MessageType("DELTA_MESSAGE",(byte)0x15, 1, true, true); //$NON-NLS$
	public static final MessageType SUBSCRIBE_MESSAGE = new MessageType("SUBSCRIBE_MESSAGE",(byte)0x16, 2, true, false);  //$NON-NLS$
	public static final MessageType UNSUBSCRIBE_MESSAGE = new MessageType("UNSUBSCRIBE_MESSAGE",(byte)0x17, 3, true, false);  //$NON-NLS$
	public static final MessageType PING_SERVER = new MessageType("PING_SERVER",(byte)0x18, 4, true, false);  //$NON-NLS$
	public static final MessageType PING_CLIENT = new MessageType("PING_CLIENT",(byte)0x19, 5, true, false);  //$NON-NLS$
	public static final MessageType ABORT_MESSAGE_NOTIFICATION = new MessageType("ABORT_MESSAGE_NOTIFICATION", (byte)0x1C, 6, false, false);  //$NON-NLS$
	public static final MessageType ACK_TOPIC_LOAD_MESSAGE = new MessageType("ACK_TOPIC_LOAD_MESSAGE",(byte)0x1E, 7, true, true); //$NON-NLS$
	public static final MessageType ACK_DELTA_MESSAGE = new MessageType("ACK_DELTA_MESSAGE",(byte)0x1F, 8, true, true); //$NON-NLS$
	
	/**
	 * Every type here has a header except ABORT_MESSAGE_NOTIFICATION. Only the topic load and
	 * delta types and their two acknowledgement types carry data.
	 */
	private boolean hasHeader;
	private boolean hasData; 
	
	private MessageType(String name, byte byteRepresentation, int ordinal, boolean hasHeader, boolean hasData) {
		super(values, name, ordinal, byteRepresentation);
		this.hasHeader = hasHeader;
		this.hasData = hasData;
	}
	
	public boolean hasData(){
		return hasData;
	}
	
	public boolean hasHeader(){
		return hasHeader;
	}
	
	public static MessageType valueOf(String name){
		return (MessageType)get(values, name);
	}
	
	public static MessageType valueOf(int ordinal) {
		return (MessageType)get(values, ordinal);
	} 
	
	public static MessageType valueOf(byte byteRepresentation){
		return (MessageType)  get(values, byteRepresentation);
	}
}
