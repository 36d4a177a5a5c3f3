/*
 * Serializable holder for license data that carries either a boxed integer or a Hashtable,
 * depending on which constructor was used. The field that constructor left unset stays null unless
 * set() stores an integer.
 */
package jp.fenmevel.java.license.licensePublisher;

import java.io.Serializable;
import java.util.Hashtable;

public class FenmevelLicense implements Serializable { 

	private Object _value;
	private Hashtable _table;

	public FenmevelLicense(int intValue) {
		_value = new Integer(intValue);
	}
	
	public FenmevelLicense(Hashtable table) {
		_table = table;
	}
	
	public Hashtable getTable() {
		return _table;
	}
	
	public void set(int intValue) {
		_value = new Integer(intValue);
	}
		
	public Object getIntegerObject() { return _value; }
	
}
