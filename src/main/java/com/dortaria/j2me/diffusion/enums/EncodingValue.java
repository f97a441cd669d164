/*
 * Encoding flag bytes for message content, with lookup by name, ordinal or byte.
 */
package com.dortaria.j2me.diffusion.enums;

import java.util.Vector;

public class EncodingValue extends ByteEnum {
	
	/**
	 * Must come before the constants, because their constructors add themselves to it during
	 * static initialisation.
	 */
	private static Vector values = new Vector(4);
	 
	 
	public static final EncodingValue NONE = new EncodingValue("NONE", (byte)0x00, 0);
	public static final EncodingValue ENCRYPTED = new EncodingValue("ENCRYPTED", (byte)0x11, 1);
	public static final EncodingValue COMPRESSED = new EncodingValue("COMPRESSED", (byte)0x12, 2);
	public static final EncodingValue BASE_64 = new EncodingValue("BASE_64", (byte)0x13, 3); //$NON-NLS$

	private EncodingValue(String name, byte byteRepresentation, int ordinal) {
		super(values, name, ordinal, byteRepresentation);
	}
	
	public static EncodingValue valueOf(String name){
		return (EncodingValue)get(values, name);
	}
	
	public static EncodingValue valueOf(int ordinal) {
		return (EncodingValue)get(values, ordinal);
	} 
	
	/**
	 * For example, (byte)0x12 gives COMPRESSED, the same constant as valueOf(2). A byte such as
	 * 0x01 throws IllegalArgumentException.
	 */
	public static EncodingValue valueOf(byte byteRepresentation){
		return (EncodingValue)  get(values, byteRepresentation);
	}
}
