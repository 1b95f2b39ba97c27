/*
 * JUnit test case whose set-up, tear-down and only test method are all empty, so running it checks
 * nothing.
 */
package org.lannevel.aa.error;

import junit.framework.TestCase;

public class PackageTest extends TestCase {
   
   public PackageTest(String testName) {
      super(testName);
   }
   
   protected void setUp() {
   }
   
   protected void tearDown() {
   }

   public void testAll() {
   }
}
