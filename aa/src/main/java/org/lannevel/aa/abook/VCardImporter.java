package org.lannevel.aa.abook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Import entries from a vCard address book file.
 * <p>
 * Sample:
 * <pre>
 * BEGIN:VCARD
 * VERSION:2.1
 * N:Doe;John
 * FN:John Doe
 * EMAIL;HOME;INTERNET:(address)
 * END:VCARD
 * </pre>
 *
 */
public class VCardImporter implements AddressBookImporter {
	// Charset detected by the last successful canGrok, used by importEntries
	private static String charset = "US-ASCII";

	/** If we see the first BEGIN:VCARD, we will assume this is a vCard list. */
	public boolean canGrok (File entryFile) throws IOException {
		BufferedReader reader = null;
		try {
			//TODO: Add internationalization!!!!!
			reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(entryFile),"US-ASCII"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Matches at the start of any line, not only the first, so the whole file may be
				// scanned.
				if (line.indexOf("BEGIN:VCARD") == 0) {
					// The field is static, so every instance and thread shares this value.
					charset = "US-ASCII";
					return(true);
				}
			}
			//checking UTF-16 too
			try { reader.close(); } catch (Exception ignore) {}
			// Read as US-ASCII, a UTF-16 file's interleaved zero bytes and any byte-order mark
			// keep BEGIN:VCARD off column 0. Java's UTF-16 decoder honours a byte-order mark and
			// assumes big-endian without one.
			reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(entryFile),"UTF-16"));
			line = null;
			while ((line = reader.readLine()) != null) {
				if(line.indexOf("BEGIN:VCARD")==0) {
					charset = "UTF-16";
					return(true);
				}
			}
						

			return(false);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// IO or other; IO already handled
			return(false);
		} finally {
			try { reader.close(); } catch (Exception ignore) {}
		}
	}

	/** Return an Enumeration of ImportedEntry's; returns null on an exception. */
	public Enumeration importEntries (File entryFile) throws IOException {
		BufferedReader reader = null;
		StringBuffer sb=new StringBuffer();
		try {
			//TODO: Add internationalization!!!!!
			reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(entryFile),charset));
			Vector addEntries = new Vector();
			
			ImportedEntry tmpEntry = null;
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("BEGIN:VCARD") == 0) {
					// parseEntryLine consumes lines through the END:VCARD it stops at, so scanning
					// resumes after that card.
					tmpEntry = parseEntryLine(reader);
					if (tmpEntry != null) {
						addEntries.addElement(tmpEntry);
					}
				}	
			}
			return(addEntries.elements());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			return(null);
		} finally {
			try { reader.close(); } catch (Exception ignore) {}
		}
	}

	private ImportedEntry parseEntryLine(BufferedReader reader)
			throws IOException {
		String name = "";
		String em = null;

		String line = null;
		while ((line = reader.readLine()) != null) {
			// A card without EMAIL does not end here. Its name is dropped and reading continues
			// into the next card, whose BEGIN line matches no branch. At end of file no entry is
			// returned when em is null.
			if (line.indexOf("END:VCARD") == 0){
				if(em!=null)
					break;
				else
					name="";
			} else if (line.indexOf("FN:") != -1) {
				// The value after the first colon: "FN:John Doe" gives "John Doe". Later FN or
				// EMAIL lines in a card overwrite earlier ones.
				name = line.substring(line.indexOf(":")+1);
			} else if (line.indexOf("EMAIL;") != -1 || line.indexOf("EMAIL:") != -1) {
				// EMAIL with or without parameters.
				em = line.substring(line.indexOf(":")+1);
			}
		}

		return (em != null) ? new ImportedEntry(name, em) : null;
	}

}
