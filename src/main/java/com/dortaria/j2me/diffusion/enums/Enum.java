/*
 * Base for enumerations where the language has none. Each subclass keeps a static Vector registry,
 * and every constructor adds itself to it. Static get methods search that registry in order, by
 * ordinal or by name, and throw IllegalArgumentException when nothing matches. Equality and the
 * hash code both rest on class and ordinal.
 */
package com.dortaria.j2me.diffusion.enums;

import java.util.Vector;

public class Enum {

	private String name;
    private int ordinal;

	/**
	 * Checks the registry before adding this constant, so a second constant with the same name or
	 * ordinal throws IllegalArgumentException. That makes the subclass's static initialisation
	 * fail.
	 */
	protected Enum(Vector values, String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
        
        if (containsOrdinal(values, ordinal) || containsName(values, name)) {
            throw new IllegalArgumentException("Enumeration '" + name + "' with ordinal " + ordinal + " has duplicate name or ordinal"); //$NON-NLS$//$NON-NLS$//$NON-NLS$
        }

       values.addElement(this);
    }
	
	
	protected boolean containsOrdinal(Vector v, int ordinal){
    	for(int i = 0; i < v.size(); i++){
    		Enum e = (Enum)v.elementAt(i);
    		if (e.ordinal == ordinal){
    			return true;
    		}
    	}
    	return false;
    }
	
    protected boolean containsName(Vector v, String name){
    	for(int i = 0; i < v.size(); i++){
    		Enum e = (Enum)v.elementAt(i);
    		if (e.name.equals(name)){
    			return true;
    		}
    	}
    	return false;
    }
	
    protected static Enum get(Vector values, int ordinal){
    	for(int i = 0; i < values.size(); i++){
    		Enum e = (Enum)values.elementAt(i);
    		if (e.ordinal == ordinal){
    			return e;
    		}
    	}
    	throw new IllegalArgumentException("Ordinal " + ordinal + " not known"); //$NON-NLS$//$NON-NLS$ 
    }
    
    protected static Enum get(Vector values, String name){
    	for(int i = 0; i < values.size(); i++){
    		Enum e = (Enum)values.elementAt(i);
    		if (e.name.equals(name)){
    			return e;
    		}
    	}
    	throw new IllegalArgumentException("Name '" + name + "' not known"); //$NON-NLS$//$NON-NLS$ 
    }
    
    public int getOrdinal() { 
        return ordinal; 
    }


	public String getName() {
		return name;
	}
	
	public String toString() {
		return getName();
	}


	/**
	 * Goes through compareTo, so equals on null or on an object of another class throws
	 * ClassCastException.
	 */
	public final boolean equals(Object o) {
		return this.compareTo(o) == 0;
	}

	
	public final int hashCode() {
		return ordinal;
	}

	
	/**
	 * Returns the other constant's ordinal minus this one's. For this ordinal 2 against ordinal 0
	 * the result is -2; it is 0 only for the same ordinal in the same class.
	 */
	public final int compareTo(Object o) {
		if (o == null) {
			throw new ClassCastException("object is null"); //$NON-NLS$
        }
        if (o.getClass() != this.getClass()) {
        	throw new ClassCastException();
        }
        final Enum other = (Enum)o;
        return other.ordinal - this.ordinal;
	}
	
    
}
