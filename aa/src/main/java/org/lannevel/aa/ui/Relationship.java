/*
 * Holds one id string, returned by both getID and toString.
 */
package org.lannevel.aa.ui;

public class Relationship {
	
	private String id;
	
	public String getID() {
		return id;
	}
	
	public String toString() {
		return id;
	}
	
	public Relationship(String id) {
		this.id = id;
	}

}
