package org.lannevel.aa.abook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Import entries from a Palm for Mac address book file.
 * <p>
 * Content is assumed to be delimited as follows:
 * <ul>
 * <li>[field value]&lt;tab&gt;[field value]&lt;tab&gt;...,
 * <li>one per line.
 * </ul>
 * <p>
 * Only the first email column is read.
 * <p>
 * Sample:<pre>
 *
 *  Line 1: TAB delimited headers
 *  First Name<Tab>Last Name<Tab>Nickname<Tab>Phone<Tab>Fax<Tab>E-mail<Tab>Title<Tab>Custom 1<Tab>Custom 2<Tab>Custom 3<Tab>Custom 4<Tab><LF>
 *  Lines n: TAB delimited record entries
 *  John<Tab>Doe<Tab><Tab><Tab><Tab>(address)<Tab><Tab><Tab><Tab><Tab><Tab><LF>
 * </pre>
 */
public class PalmMacImporter
	implements AddressBookImporter
{
	private static final Category LOG = Category.getInstance(PalmMacImporter.class.getName());

	/** If we see the tab-delimited record that corresponds to an address book
	 *  entry for this importer, return true; this does not parse the whole
	 *  file or expect it to be in any particular state. */
	public boolean canGrok (File entryFile) throws IOException
	{
		// This is checking for the field names in the first record
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(entryFile));
			// On an empty file readLine gives null and the tokenizer throws NullPointerException.
			// With fewer than three header tokens nextToken throws NoSuchElementException. Both
			// reach the generic catch and give false. Matching here is case-sensitive, unlike
			// importEntries.
			StringTokenizer st = new StringTokenizer(reader.readLine(), "\t");
			if (!"First Name".equals(st.nextToken())) return false;
			if (!"Last Name".equals(st.nextToken())) return false;
			if (!"Nickname".equals(st.nextToken())) return false;

			// We'll see.
			return true;
		}
		catch (IOException e)
		{
			// I/O failures, including a missing file, propagate so callers can tell them from "not
			// this format".
			throw e;
		}
		catch (Exception e)
		{
			// IO or other; IO already handled
			return false;
		}
		finally
		{
			// reader is still null if opening failed; the NullPointerException from close is
			// swallowed.
			try { reader.close(); } catch (Exception ignore) {}
		}
	}

	/** Return an Enumeration of ImportedEntry's; returns null on an exception. */
	public Enumeration importEntries (File entryFile) throws IOException
	{
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(entryFile));
			// StringTokenizer skips empty tokens, so a blank header name between two tabs is not
			// counted, while data lines below keep empty fields. The sample header gives firstName
			// 0, lastName 1, email 5.
			StringTokenizer st = new StringTokenizer(reader.readLine(), "\t");
			// -1 marks an absent column; field never equals -1, so that value stays null.
			int i = 0,
				firstName = -1,
				lastName = -1,
				email = -1;
			String tmp;
			while (st.hasMoreTokens())
			{
				tmp = st.nextToken();
				LOG.info(tmp);
				// Only the first matching column of each kind is kept.
				if ((firstName == -1) && ("First Name".equalsIgnoreCase(tmp)))
					firstName = i;
				else if ((lastName == -1) && ("Last Name".equalsIgnoreCase(tmp)))
					lastName = i;
				else if ((email == -1) &&
					("Email".equalsIgnoreCase(tmp) || "E-mail".equalsIgnoreCase(tmp)))
					email = i;
				i++;
			}
			int fieldCount = i;
			// Reused for every line; fields beyond fieldCount are never read.
			String[] fieldValues = new String[fieldCount];
			// OK, from here on out we have the indices of the fields of
			// importance to us--read each line...
			Vector addEntries = new Vector();
			while ((tmp = reader.readLine()) != null)
			{
				// Clear...
				String fn = null,
					ln = null,
					em = null;

				// Grab fields; stop early at the end of the line
				int start = 0,
					end = -1,
					field = 0;
				// end equal to the line length means the last field was taken. An empty line
				// yields one empty field. Fields a short line lacks stay null.
				while ((field < fieldCount) && (end != tmp.length()))
				{
					end = tmp.indexOf('\t', start);
					if (end == -1) // no more tabs; the field runs to the end of the line
						end = tmp.length();
					fieldValues[field] = tmp.substring(start, end);
					// Skip past the tab; a trailing tab then yields one more, empty, field.
					start = end + 1;
					if (field == firstName) fn = fieldValues[field];
					else if (field == lastName) ln = fieldValues[field];
					else if (field == email) em = fieldValues[field];
					field++;
				}

				// We'll ignore any without an email addr
				if ((em != null) && (em.trim().length() > 0))
				{
					// Missing name parts become empty, so "John" with no last name gives "John ".
					if (fn == null) fn = "";
					if (ln == null) ln = "";
					addEntries.addElement(
						new ImportedEntry(fn + " " + ln, em));
				}
			}
			return addEntries.elements();
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Non-I/O failures, such as an empty file, are logged and give null, so callers must
			// check for null.
			LOG.error("Exception in importEntries", e);
			// IO or other; IO already handled
			return null;
		}
		finally
		{
			try { reader.close(); } catch (Exception ignore) {}
		}
	}
}
