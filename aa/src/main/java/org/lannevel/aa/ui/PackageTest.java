/*
 * JUnit TestCase for this package; setUp, tearDown and testAll have empty bodies, and the name is
 * passed to TestCase.
 */
package org.lannevel.aa.ui;

import junit.framework.TestCase;

/**
 *
 * TEST class for org.lannevel.aa.ui
 *
 *
 */
public class PackageTest extends TestCase {

	protected void setUp() {
	}
	
	protected void tearDown() {
	}
	
    public void testAll() {
    }
    
	public PackageTest (String name) {
		super(name);
	}
}
