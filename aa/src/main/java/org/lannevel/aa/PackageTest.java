package org.lannevel.aa;

import junit.framework.TestCase;

/**
 * Test case for the package classes.
 */
public class PackageTest extends TestCase
{
   protected void setUp()
   {
   }

   protected void tearDown()
   {
   }

   public void testAll()
   {
   }


   /**
    * JUnit 3 uses the name argument to pick the test method.
    */
   public PackageTest(String s)
   {
      super(s);
   }
}
