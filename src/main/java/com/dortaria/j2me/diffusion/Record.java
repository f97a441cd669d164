/*
 * Ordered list of the field values in one message record.
 */
package com.dortaria.j2me.diffusion;

import java.util.Vector;

public class Record {

	private Vector theFields;
	
	public Record(){
		theFields = new Vector(2);
		
	}
	
	/**
	 * Keeps the given Vector itself rather than a copy, so later changes to it show here. A null
	 * vector makes getFields return null.
	 */
	public Record(Vector fields){
		theFields = fields;
	}

	public void add(Object object){
		theFields.addElement(object);
	}
	
	/**
	 * Removes by position, whereas remove(Object) removes the first equal element.
	 */
	public void remove(int i){
		theFields.removeElementAt(i);
	}
	
	public void remove(Object object){
		theFields.removeElement(object);
	}

	public Object[] getFields(){
		if (theFields != null){
			Object[] objects = new Object[theFields.size()];
			for (int i=0; i<objects.length; i++){
				objects[i] = theFields.elementAt(i);
			}
			return objects;
		}
		return null;
	}

	public String toString(){
		if (theFields != null && theFields.size() > 0){
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < theFields.size(); i++){
				if (i > 0){
					buffer.append("<FD>");//$NON-NLS$
				}
				// Each field is cast to String; fields "a" and "b" print as "a<FD>b".
				buffer.append((String)theFields.elementAt(i));
			}
			return buffer.toString();
		}
		return "Record has no fields";//$NON-NLS$
	}
}
