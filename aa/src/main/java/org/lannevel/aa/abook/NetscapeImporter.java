package org.lannevel.aa.abook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Supposed to be able to parse in the format used by Netscape Navigator
 * 
 * from Netscape Navigator, there are two formats that can be saved to disk, one vCard
 *         or the LDIF format, shown below:
 *     dn: cn=Jane Sample,mail=jane.sample@mail.example
 */
public class NetscapeImporter implements AddressBookImporter {
    private static final Category LOG=Category.getInstance(NetscapeImporter.class.getName());
    
    /** Makes sure the given file meets the requirements for this books files using a <code>BufferedReader</code> */
    public boolean canGrok(File f) throws IOException {
        boolean retVal = false;
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            
            String line;
            // Reads to the end of the file when no line matches.
            while ((line = in.readLine()) != null) {
                // indexOf == 0 means the line starts with "xmozilla".
                if (line.indexOf("xmozilla") == 0) {
                    if (line.indexOf(":") != -1) { retVal = true; break; }
                }
            }
        }
        catch (IOException ie) { throw ie; }
        catch (Exception e) { }
        finally { try { in.close(); } catch (Exception x) { } }
        
        return retVal;
    }
    
    /** uses the same technique as {@link #canGrok  canGrok(f)} */
    public Enumeration importEntries(File f) throws IOException {
        // content begins like this:
        // dn: cn=Jane Sample,mail=jane.sample@mail.example
        Vector tmp = null;
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            
            // Grab the entries line by line; only "dn:" lines carry name and mail
            tmp = new Vector();
            
            String rawRow;
            while ((rawRow=in.readLine()) != null) {
                // Only lines that start with "dn:" carry an entry; all others are skipped.
                if (rawRow.indexOf("dn:") != 0) continue;
                
                ImportedEntry entry =  parseEntryLine(rawRow);
                // Lines missing "cn=", a following comma, or "mail=" give null and are dropped.
                if (entry != null) tmp.addElement(entry);
            }
        }
        catch (IOException ie) { throw ie; }
        catch (Exception e) { LOG.error("Exception in importEntries", e); tmp = null; }
        finally { try { in.close(); } catch (Exception x) { } }
        
        // Null only after a non-IO exception; otherwise an enumeration that may be empty.
        return (tmp == null) ? null : tmp.elements();
    }
    
    private ImportedEntry parseEntryLine(String inLine) {
        final String csCN = "cn=";
        
        int idx = inLine.indexOf(csCN);
        if (idx == -1) return null;
        
        int start = idx + csCN.length();
        
        // The name ends at the first comma after "cn=".
        int intIndex = inLine.indexOf(',',start);
        if (intIndex == -1) return null;
        
        final String csMail = "mail=";
        // Searched from the start of the line. The email runs to the end of the line, so anything
        // after the address is included.
        idx = inLine.indexOf(csMail);
        if (idx == -1) return null;
        
        return new ImportedEntry(
            inLine.substring(start,intIndex),
            inLine.substring(idx+csMail.length())
        );
    }
}
