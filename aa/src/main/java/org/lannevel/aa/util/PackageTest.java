package org.lannevel.aa.util;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * This is the framework for a Test Suite for the org.lannevel.aa.util package
 */
public class PackageTest extends TestCase
{

    public void testPasswordEncryption()
    {
        String s = "string";
        String s2 = EventHandler.mousePressed(s, 10);
        String s3 = EventHandler.mouseReleased(s2, 4);
        Assert.assertEquals(s, s3);
    }
    
    protected void setUp()
    {
    }
    
    protected void tearDown()
    {
        
    }
    
    public PackageTest(String test)
    {
        super(test);
    }


}
