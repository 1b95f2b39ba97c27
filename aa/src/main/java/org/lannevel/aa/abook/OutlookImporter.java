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
 * Supposed to be able to parse in the tab-separated format used by Outlook
 */
public class OutlookImporter implements AddressBookImporter {
    private static final Category LOG=Category.getInstance(OutlookImporter.class.getName());
    
    /** Makes sure the given file meets the requirements for this books files using a <code>BufferedReader</code> */
    public boolean canGrok(File f) throws IOException {
        boolean retVal = false;
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String line = in.readLine();
            // The first four headings must appear exactly, in this order, at the start of the
            // line. An empty file makes line null; the exception is swallowed and the result is
            // false.
            if (line.startsWith("First Name\tLast Name\tTitle\tSuffix") && line.indexOf("Email Address 1") != -1 && line.indexOf("Email Address 2") != -1)
                retVal = true;
        }
        catch (IOException ie) { throw ie; }
        catch (Exception e) { }
        finally { try { in.close(); } catch (Exception x) { } }
        
        return retVal;
    }
    
    /** uses the same technique as {@link #canGrok  canGrok(f)} */
    public Enumeration importEntries(File f) throws IOException {
        // content begins like this:
        // First Name      Last Name       Title   Suffix  E-mail Displ...
        Vector tmp = null;
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            
            StringTokenizer strTok = new StringTokenizer(in.readLine(),"\t");
            int col=0, firstNameCol=-1, lastNameCol=-1, emailCol1=-1, emailCol2=-1;
            
            // count number of columns; grab the needed values
            while (strTok.hasMoreTokens()) {
                String value = strTok.nextToken();
                // Headings match case-insensitively, and only the first column with each heading
                // is used.
                if (firstNameCol == -1 && "First Name".equalsIgnoreCase(value)) { firstNameCol=col; }
                else if (lastNameCol == -1 && "Last Name".equalsIgnoreCase(value)) { lastNameCol=col; }
                else if (emailCol1 == -1 && "Email Address 1".equalsIgnoreCase(value)) { emailCol1=col; }
                else if (emailCol2 == -1 && "Email Address 2".equalsIgnoreCase(value)) { emailCol2=col; }
                col++;
            }
            int lastCol = col;
            
            // Okay, column headings set.  Grab the values row by row of the book, as this is a ROW-correct file
            tmp = new Vector();
            
            // Always true. It only resets col to 0 per row, and the loop ends only when readLine
            // returns null.
            while ((col = 0) < 1) {
                String rawRow = in.readLine();
                if (rawRow == null) break;
                String fName = null, lName = null, email1 = null, email2 = null;
                
                int nextTab=-1, startPos=0;
                
                // read in the values, split at each tab
                while (col < lastCol && nextTab != rawRow.length()) {
                    // Empty fields between adjacent tabs are kept. Values are taken as they stand,
                    // with no quote stripping.
                    nextTab = rawRow.indexOf('\t',startPos);
                    // The last field runs to the end of the line; this also ends the inner loop.
                    if (nextTab == -1) nextTab = rawRow.length();
                    String tmpValue = rawRow.substring(startPos,nextTab);
                    startPos = nextTab+1;
                    
                    if (col == firstNameCol) fName = tmpValue;
                    else if (col == lastNameCol) lName = tmpValue;
                    else if (col == emailCol1) email1 = tmpValue;
                    else if (col == emailCol2) email2 = tmpValue;
                    
                    ++col;
                }
                
                // fall back to the second email address when the first is empty
                if (email1 == null || email1.trim().length() == 0) { email1 = email2; }
                
                if (email1 != null && email1.trim().length() > 0) {
                    // Missing name columns become "", so first name "Jane" with no last name gives
                    // "Jane ".
                    if (fName == null) { fName = ""; }
                    if (lName == null) { lName = ""; }
                    
                    // add record to the vector now
                    tmp.addElement(new ImportedEntry(fName+" "+lName,email1,email2));
                }
            }
        }
        catch (IOException ie) { throw ie; }
        catch (Exception e) { LOG.error("Exception in importEntries", e); tmp = null; }
        finally { try { in.close(); } catch (Exception x) { } }
        
        // Null only after a non-IO exception; otherwise an enumeration that may be empty.
        return (tmp == null) ? null : tmp.elements();
    }
}
