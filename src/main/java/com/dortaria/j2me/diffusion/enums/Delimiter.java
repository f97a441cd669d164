/*
 * Separator bytes placed between messages, records and fields.
 */
package com.dortaria.j2me.diffusion.enums;

import java.util.Vector;

public class Delimiter extends ByteEnum {
	/**
	 * Declared before the constants so the registry exists when their constructors add themselves,
	 * since static fields initialise in source order.
	 */
	private static Vector values = new Vector(3);
	 
	public static final Delimiter RECORD = new Delimiter("RECORD",(byte)0x01, 0);
	public static final Delimiter FIELD = new Delimiter("FIELD",(byte)0x02, 1);
	public static final Delimiter MESSAGE = new Delimiter("MESSAGE", (byte)0x00, 2);

	private Delimiter(String name, byte byteRepresentation, int ordinal) {
		super(values, name, ordinal, byteRepresentation);
	}
	
	public static Delimiter valueOf(String name){
		return (Delimiter)get(values, name);
	}
	
	/**
	 * Ordinals follow declaration order, not byte values: valueOf(2) gives MESSAGE, but
	 * valueOf((byte)2) gives FIELD.
	 */
	public static Delimiter valueOf(int ordinal) {
		return (Delimiter)get(values, ordinal);
	} 
	
	public static Delimiter valueOf(byte byteRepresentation){
		return (Delimiter)  get(values, byteRepresentation);
	}
	

	
}
