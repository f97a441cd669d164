/*
 * Holds one parsed message (its type, optional topic, header strings and records) as a mutable
 * value that MessageFactory fills, either as a fresh instance or by calling the four setters on
 * its single shared buffered instance. The array getters copy the stored Vectors into new arrays,
 * but removeFirstHeader changes the stored header list itself. A null header or record Vector
 * means there are none: the array getters return null and the counts return 0.
 */
package com.dortaria.j2me.diffusion.message;

import com.dortaria.j2me.diffusion.Message;
import com.dortaria.j2me.diffusion.Record;
import com.dortaria.j2me.diffusion.enums.MessageType;
import com.dortaria.j2me.diffusion.internal.DiffusionConstants;

import java.util.Vector;

/**
 * A class representing a Diffusion message
 */
public class MessageImpl implements Message {
	
	//
	// Private members
	//
	private String theTopic;
	/**
	 * The type must be non-null, because toString, isDeltaMessage and isInitialTopicLoad
	 * dereference it without a check.
	 */
	private MessageType theType;
	private Vector theHeaders;
	private Vector theRecords;
	
	//
	// C'tor
	//
	public MessageImpl(String theTopic, MessageType theMessageType, Vector theHeaderData, 
					   Vector theRecordData) {
		this.theTopic = theTopic;
		this.theType = theMessageType;
		this.theHeaders = theHeaderData;
		// The Vectors are stored as passed, not copied, so the caller's Vectors become this
		// message's state.
		this.theRecords = theRecordData;
	}
	
	//
	// Mutators
	//
	
	public void setTopic(String theTopic) {
		this.theTopic = theTopic;
	}

	public void setType(MessageType theMessageType) {
		this.theType = theMessageType;
	}

	public void setHeaders(Vector theHeaderData) {
		this.theHeaders = theHeaderData;
	}

	public void setRecords(Vector theRecordData) {
		this.theRecords = theRecordData;
	}

	//
	// Message API
	//
	@Override
	public String getTopic() {
		return this.theTopic;
	}

	/**
	 * @return the type of this message
	 */
	public MessageType getMessageType() {
		return this.theType;
	}
	
	/**
	 * @return any header information associated with this message (returns null if there is none)
	 */
	@Override
	public String[] getHeaders() {
		if (this.theHeaders != null) {
			String[] aHeaders = new String[this.theHeaders.size()];
			for (int i=0;i<aHeaders.length;i++) {
				aHeaders[i] = (String)this.theHeaders.elementAt(i);
			}
			return aHeaders;
		} 
		return null;
	}
	
	/**
	 * Removes and returns the first header.
	 * 
	 * @return the first header
	 */
	public String removeFirstHeader() {
		// Requires at least one header: a null list throws NullPointerException and an empty one
		// throws ArrayIndexOutOfBoundsException.
		String aHeader = (String)this.theHeaders.elementAt(0);
		this.theHeaders.removeElementAt(0);
		return aHeader;
	}

	/**
	 * @return the records associated with this message (returns null if there are none)
	 */
	@Override
	public Record[] getRecords() {
		if (this.theRecords != null) {
			Record[] aRecords = new Record[this.theRecords.size()];
			for (int i=0;i<aRecords.length;i++) {
				aRecords[i] = (Record)this.theRecords.elementAt(i);
			}
			return aRecords;
		} 
		return null;
	}
	
	/**
	 * @return the number of headers
	 */
	@Override
	public int getNumberOfHeaders() {
		if (this.theHeaders != null) {
			return this.theHeaders.size();
		}
		return 0;
	}
	
	/**
	 * @return the number of records
	 */
	@Override
	public int getNumberOfRecords() {
		if (this.theRecords != null) {
			return this.theRecords.size();
		}
		return 0;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer aStringBuffer = new StringBuffer();
		aStringBuffer.append("[").append("Message Type=").append(this.theType.toString());
		if (this.theTopic != null) {
			aStringBuffer.append(',');
			aStringBuffer.append("Topic=").append(this.theTopic);
		}
		aStringBuffer.append("]");
		
		// Headers a and b render as [a<FD>b<RD>], so the header block always ends with <RD>.
		if (this.theHeaders != null && this.theHeaders.size() > 0) {
			aStringBuffer.append("[");
			for (int i=0;i<this.theHeaders.size();i++) {
				if (i > 0) {
					aStringBuffer.append("<FD>");
				}
				aStringBuffer.append((String)this.theHeaders.elementAt(i));
			}
			aStringBuffer.append("<RD>").append("]");
		}
		
		if (this.theRecords != null && this.theRecords.size() > 0) {
			// Records are separated by <RD> only between them, not after the last, unlike the
			// header block.
			for (int i=0;i<this.theRecords.size();i++) {
				aStringBuffer.append(((Record)this.theRecords.elementAt(i)).toString());
				if (i < this.theRecords.size() - 1) {
					aStringBuffer.append("<RD>");
				}
			}			
		}

		return aStringBuffer.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dortaria.j2me.diffusion.Message#isDeltaMessage()
	 */
	@Override
	public boolean isDeltaMessage() {
		// An acknowledged delta also counts as a delta, because both byte values are accepted.
		return this.theType.getByteRepresentation() == DiffusionConstants.DELTA_VALUE || 
				this.theType.getByteRepresentation() == DiffusionConstants.ACK_DELTA_VALUE;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dortaria.j2me.diffusion.Message#isInitialTopicLoad()
	 */
	@Override
	public boolean isInitialTopicLoad() {
		// As with deltas, both the plain and the acknowledged topic load values count as an
		// initial load.
		return this.theType.getByteRepresentation() == DiffusionConstants.TOPIC_LOAD_VALUE || 
				this.theType.getByteRepresentation() == DiffusionConstants.ACK_TOPIC_LOAD_VALUE;
	}
}
