package org.lannevel.aa.audb;

import junit.framework.TestCase;

/**
 * Contains no tests for the AudioDB package yet.
 */

public class PackageTest extends TestCase {

    // CONSTRUCTION =============================================================

    public PackageTest(String name) {
        // JUnit 3 creates one instance per test method and passes that method's name here.
        super(name);
    }

    // PUBLIC METHODS ===========================================================

    public void testAll() {
    }

    // PROTECTED METHODS ========================================================

    protected void setUp() {
    }

    protected void tearDown() {
    }
}
