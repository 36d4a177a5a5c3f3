/*
 * Writes any object to a file with Java serialization and reads one back, with each operation
 * offered for a path string or a File. A lazily created shared instance is returned by instance().
 * The class keeps no other state, so save and load calls may come in any order. A failed save is
 * silent, while a failed load prints the exception message and returns null.
 */
package jp.fenmevel.java.license.licenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {

	private static Serializer _instance;
	
	public static Serializer instance() {
		if (_instance == null) {
			_instance = new Serializer();
		}
		return _instance;
	}
	
	public void save(Object targetObject, String file) {
	    try {
		    // Opening the stream creates the file or truncates an existing one, so a write that
		    // fails partway can leave it empty or partial; the IOException is then dropped.
		    FileOutputStream fout = new FileOutputStream(file);
		    ObjectOutputStream out = new ObjectOutputStream(fout);
		    out.writeObject(targetObject);
		    // closing flushes the buffered object data to the file
		    out.close();
		} catch(IOException e) {
		}
	}

	public void save(Object targetObject, File file) {
	    try {
		    FileOutputStream fout = new FileOutputStream(file);
		    ObjectOutputStream out = new ObjectOutputStream(fout);
		    out.writeObject(targetObject);
		    // closing flushes the buffered object data to the file
		    out.close();
		} catch(IOException e) {
		}
	}

	public Object load(String file) {
	    Object targetObject = null;
		try {
		    FileInputStream fin = new FileInputStream(file);
		    ObjectInputStream in = new ObjectInputStream(fin);
		    targetObject = (Object) in.readObject();
		} catch(IOException e) {
		   System.out.println(e.getMessage());
		} catch(ClassNotFoundException e) {
		   System.out.println(e.getMessage());
		}
		// Null here means one of three things: the file was missing or unreadable, the stored
		// class could not be found, or a null object was saved. Callers cannot tell these cases
		// apart.
		return targetObject;
	}

	public Object load(File file) {
	    Object targetObject = null;
		try {
		    FileInputStream fin = new FileInputStream(file);
		    ObjectInputStream in = new ObjectInputStream(fin);
		    targetObject = (Object) in.readObject();
		} catch(IOException e) {
		   System.out.println(e.getMessage());
		} catch(ClassNotFoundException e) {
		   System.out.println(e.getMessage());
		}
		return targetObject;
	}
}
