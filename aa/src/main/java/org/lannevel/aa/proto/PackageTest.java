package org.lannevel.aa.proto;

import junit.framework.TestCase;

public class PackageTest extends TestCase
{
	public PackageTest(String arg0)
	{
		super(arg0);
	}

	protected void setUp()
	{
	}

	protected void tearDown()
	{
	}

	public void testAll()
	{
		//empty test to suppress the JUnit warning when no tests are defined
	}
}
