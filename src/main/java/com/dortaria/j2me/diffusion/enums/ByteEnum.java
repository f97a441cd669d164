/*
 * Enum whose constants also carry a single wire byte, so a constant can be found by that byte as
 * well as by its name or ordinal.
 */
package com.dortaria.j2me.diffusion.enums;

import java.util.Vector;

public class ByteEnum extends Enum {
	
	private byte byteRepresentation;
	
	protected ByteEnum(Vector values, String name, int ordinal, byte byteRepresentation){
		super(values, name, ordinal);
		this.byteRepresentation = byteRepresentation;
		
	}
	
	public byte getByteRepresentation(){
		return byteRepresentation;
	}
	
	
	public boolean equals(byte byteRepresenation){
		return (this.byteRepresentation == byteRepresenation);
	}
	
	/**
	 * Scans the subclass's registry in order. A byte that no constant carries throws
	 * IllegalArgumentException.
	 */
	protected static Enum get(Vector values, byte byteRepresenation){
		for (int i = 0; i < values.size(); i++) {
			ByteEnum e = (ByteEnum)values.elementAt(i);
            if (e.byteRepresentation == byteRepresenation) {
                return e;
            }
		}
		throw new IllegalArgumentException("Byte '" + byteRepresenation + "' not known"); //$NON-NLS$//$NON-NLS$
	}
}
