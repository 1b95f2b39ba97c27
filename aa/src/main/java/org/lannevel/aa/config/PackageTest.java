/*
 * JUnit test case for this package; its setup, teardown and only test are empty.
 */
package org.lannevel.aa.config;

import junit.framework.TestCase;

public class PackageTest extends TestCase {

    public PackageTest(String name) {
        super(name);
    }

    protected void setUp() {
    }

    protected void tearDown() {
    }

    public void testAll() {
    }

}
