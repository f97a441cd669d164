package com.dortaria.j2me.diffusion.message;

import com.dortaria.j2me.diffusion.Message;
import com.dortaria.j2me.diffusion.Record;
import com.dortaria.j2me.diffusion.enums.Delimiter;
import com.dortaria.j2me.diffusion.enums.EncodingValue;
import com.dortaria.j2me.diffusion.enums.MessageType;

import java.util.Vector;

/**
 * A factory class for constructing instance of Message
 */
public class MessageFactory {

	/**
	 * Holds the one message reused by createUsingSingleBufferedMessage. Each such call overwrites
	 * it, so a caller must finish with one result before the next parse.
	 */
	private static Message bufferedMessage;
	
	/**
	 * Creates a new instance of a message with the specified raw data
	 * @param theRawData the raw data to use for this message
	 * @return a new Message instance
	 */
	public static Message create(byte theRawData[]) {
		return create(theRawData, false);
	}

	/**
	 * Creates a message with the specified raw data
	 * @param theRawData the raw data to use for this message
	 * @param theUseSingleBufferedMessage whether to reuse the single buffered message held by this factory
	 * @return a new Message instance, or the shared buffered message if requested
	 */
	public static Message create(byte theRawData[], boolean theUseSingleBufferedMessage) {
		int aPosition = 0;
		// The first byte gives the type and the second the encoding, so raw data shorter than two
		// bytes throws ArrayIndexOutOfBoundsException.
		MessageType aMessageType = MessageType.valueOf(theRawData[aPosition++]);
		EncodingValue anEncoding = EncodingValue.valueOf(theRawData[aPosition++]);

		// Only unencoded payloads are parsed; any other encoding throws before the body is read.
		if (!anEncoding.equals(EncodingValue.NONE)) {
			throw new IllegalArgumentException("Encoding type [" + anEncoding.toString() + "] not supported");
		}
		
		String aTopic = null;
		Vector aHeaders = null;
		if (aMessageType.hasHeader()) {
			aHeaders = new Vector(1);
			StringBuffer aStringBuffer = new StringBuffer();
			boolean aHasMoreHeaders = true;
			// Headers end at the first record delimiter or at the end of the data. Each byte
			// becomes one char, so only single-byte characters survive.
			while (aPosition < theRawData.length && aHasMoreHeaders) {
				byte aByte = theRawData[aPosition];
				aPosition++;
				if (Delimiter.FIELD.equals(aByte)) {
					aHeaders.addElement(aStringBuffer.toString());
					aStringBuffer = new StringBuffer();
				} else if (Delimiter.RECORD.equals(aByte)) {
					// An empty final header before the record delimiter is dropped, but empty
					// headers between field delimiters are kept: "a<FD><FD>b<RD>" gives [a, "",
					// b].
					if (aStringBuffer.length() > 0) {
						aHeaders.addElement(aStringBuffer.toString());
					}
					aHasMoreHeaders = false;
				} else {
					aStringBuffer.append((char) aByte);
				}
			}
			if (aHasMoreHeaders && aStringBuffer.length() > 0) {
				aHeaders.addElement(aStringBuffer.toString());
			}
			
			// For these types the first header is the topic. It is removed so that only the
			// remaining headers are kept, and it throws if no header was read.
			if (aMessageType.equals(MessageType.DELTA_MESSAGE) || aMessageType.equals(MessageType.TOPIC_LOAD_MESSAGE)
					|| aMessageType.equals(MessageType.ACK_DELTA_MESSAGE) || aMessageType.equals(MessageType.ACK_TOPIC_LOAD_MESSAGE)) {
				aTopic = (String) aHeaders.elementAt(0);
				aHeaders.removeElementAt(0);
			}
		}
		
		Vector aRecordData = null;
		if (aMessageType.hasData()) {
			aRecordData = new Vector(1);
			StringBuffer aFieldBuffer = new StringBuffer();
			Record aRecord = new Record();
			// The data runs to the end of the array, and each record delimiter closes one record.
			while (aPosition < theRawData.length) {
				byte aByte = theRawData[aPosition];
				aPosition++;
				if (Delimiter.FIELD.equals(aByte)) {
					aRecord.add(aFieldBuffer.toString());
					aFieldBuffer = new StringBuffer();
				} else if (Delimiter.RECORD.equals(aByte)) {
					if (aFieldBuffer.length() > 0) {
						aRecord.add(aFieldBuffer.toString());
					}
					aRecordData.addElement(aRecord);
					aFieldBuffer = new StringBuffer();
					aRecord = new Record();
				} else {
					aFieldBuffer.append((char) aByte);
				}
			}

			// The last record need not end with a record delimiter. A trailing record with no
			// fields is not added.
			if (aFieldBuffer.length() > 0) {
				aRecord.add(aFieldBuffer.toString());
			}
			
			if (aRecord.getFields().length > 0) {
				aRecordData.addElement(aRecord);	
			}
		}

		// All four fields are replaced, so nothing from the previous message survives on the
		// reused instance.
		if (theUseSingleBufferedMessage) {
			if (bufferedMessage == null) {
				bufferedMessage = new MessageImpl(aTopic, aMessageType, aHeaders, aRecordData);
			} else {
				((MessageImpl) bufferedMessage).setTopic(aTopic);
				((MessageImpl) bufferedMessage).setType(aMessageType);
				((MessageImpl) bufferedMessage).setHeaders(aHeaders);
				((MessageImpl) bufferedMessage).setRecords(aRecordData);
			} 
			
			return bufferedMessage;
		} else {
			return new MessageImpl(aTopic, aMessageType, aHeaders, aRecordData);
		}
	}
	
	/**
	 * Creates a message with the specified raw data
	 * and constrains that only one message is active and store on this factory
	 * at anyone time.  This can be used to improve the speed of processing.
	 * @param theRawData the raw data to use for this message
	 * @return the shared buffered Message instance
	 */
	public static Message createUsingSingleBufferedMessage(byte[] theRawData) {
		return create(theRawData, true);
	}
}
