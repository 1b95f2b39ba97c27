/*
 * JUnit test case with an empty testAll and empty fixture methods, so it always passes.
 */
package org.lannevel.aa.player;

import junit.framework.TestCase;

public class PackageTest extends TestCase {

    public PackageTest(String name) {
        super(name);
    }

    public void testAll() {

    }

    protected void setUp() {}

    protected void tearDown() {}
    
}
