package org.lannevel.aa.abook;

import java.io.File;
import java.util.Enumeration;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Test suite for the org.lannevel.aa.abook package.  To use this, you must set
 * the following Java system properties:
 * <ul>
 * <li>aa.test.netscapeABook - set to the path to a Netscape address book
 * <li>aa.test.palmMacABook - set to the path to a Palm for Mac address book
 * <li>aa.test.outlookABook - set to the path to an Outlook address book
 * <li>aa.test.vCardABook - set to the path to a vCard format address book
 * <li>aa.test.unknownABook - set to the path to any unrecognized address book
 * format.
 * </ul>
 */
public class PackageTest extends TestCase
{
	public PackageTest (String name)
	{
		super(name);
	}

	protected void setUp ()
	{
	}
	protected void tearDown ()
	{
	}

	public void testAll () throws Exception
	{
		ImporterFactory factory = ImporterFactory.instance();

		// All five properties are read and asserted before any import, so a missing one fails with
		// its name rather than as a NullPointerException from new File(null).
		String netscapeABook = System.getProperty("aa.test.netscapeABook");
		String palmMacABook = System.getProperty("aa.test.palmMacABook");
		String outlookABook = System.getProperty("aa.test.outlookABook");
		String vCardABook = System.getProperty("aa.test.vCardABook");
		String unknownABook = System.getProperty("aa.test.unknownABook");

		// Every address book path must be set
		Assert.assertNotNull("aa.test.netscapeABook must be set", netscapeABook);
		Assert.assertNotNull("aa.test.palmMacABook must be set", palmMacABook);
		Assert.assertNotNull("aa.test.outlookABook must be set", outlookABook);
		Assert.assertNotNull("aa.test.vCardABook must be set", vCardABook);
		Assert.assertNotNull("aa.test.unknownABook must be set", unknownABook);

		// Netscape
		AddressBookImporter importer;
		importer = factory.getImporter(new File(netscapeABook));
		Assert.assertNotNull("NetscapeImporter != null", importer);
		int i = 0;
		// The same path is passed again. Only the number of elements is checked, not their
		// contents. A null Enumeration would make hasMoreElements below throw, and the test would
		// error.
		Enumeration entries = importer.importEntries(
			new File(netscapeABook));
		while (entries.hasMoreElements())
		{
			entries.nextElement();
			i++;
		}
		// The expected counts belong to the particular files the properties point at; another file
		// gives another count.
		Assert.assertEquals(2, i);

		// Palm Mac
		importer = factory.getImporter(new File(palmMacABook));
		Assert.assertNotNull("PalmMacImporter != null", importer);
		i = 0;
		entries = importer.importEntries(
			new File(palmMacABook));
		while (entries.hasMoreElements())
		{
			entries.nextElement();
			i++;
		}
		Assert.assertEquals(191, i);

		// Outlook
		importer = factory.getImporter(new File(outlookABook));
		Assert.assertNotNull("OutlookImporter != null", importer);
		i = 0;
		entries = importer.importEntries(
			new File(outlookABook));
		while (entries.hasMoreElements())
		{
			entries.nextElement();
			i++;
		}
		Assert.assertEquals(2, i);


		// vCard
		importer = factory.getImporter(new File(vCardABook));
		Assert.assertNotNull("vCardImporter != null", importer);
		i = 0;
		entries = importer.importEntries(
			new File(vCardABook));
		while (entries.hasMoreElements())
		{
			entries.nextElement();
			i++;
		}
		Assert.assertEquals(6, i);


		// Unknown
		importer = factory.getImporter(new File(unknownABook));
		// For a file no importer recognises, the factory must return null rather than throw.
		Assert.assertNull(importer);

	}
}
