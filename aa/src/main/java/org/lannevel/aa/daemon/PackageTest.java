package org.lannevel.aa.daemon;

import junit.framework.TestCase;

/**
 * Test case for 'org.lannevel.aa.daemon'
 */
public class PackageTest
        extends TestCase {

    public void testAll() {
    }

    protected void setUp() {
    }

    protected void tearDown() {
    }

    /**
     * Constructor
     *
     * @param name the test name
     */
    public PackageTest(String name) {
        super(name);
    }
}
