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
 * Supposed to be able to parse in the <code>Comma Separated Values</code> (CSV) format
 *    commonly known and used by spreadsheets and databases.
 */
public class CsvImporter implements AddressBookImporter {
    private static final Category LOG=Category.getInstance(CsvImporter.class.getName());
    
    /** Makes sure the given file meets the requirements for this books files using a <code>BufferedReader</code> */
    public boolean canGrok(File f) throws IOException {
        boolean retVal = false;
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String line = in.readLine();
            // An empty file makes line null; the NullPointerException is swallowed and the result
            // is false.
            if (line.indexOf("\"E-mail Display Name\"") != -1 && line.indexOf("\"E-mail Address\"") != -1)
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
        // "First Name","Middle Name","Name Suffix","First Phonetic","Guide ...
        Vector tmp = null;
        
        // Line 67 reads the header; an empty file gives null there, the resulting exception is
        // caught below and the method returns null.
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            
            // column separator is the comma
            StringTokenizer strTok = new StringTokenizer(in.readLine(),",\n");
            int col=0, displayNameCol=-1, emailCol=-1;
            
            // count number of columns; grab the needed values
            while (strTok.hasMoreTokens()) {
                String value = strTok.nextToken();
                if (displayNameCol == -1 && "\"E-mail Display Name\"".equalsIgnoreCase(value)) { displayNameCol=col; }
                else if (emailCol == -1 && "\"E-mail Address\"".equalsIgnoreCase(value)) { emailCol=col; }
                col++;
            }
            int lastCol = col;
            
            // Okay, column headings set.  Grab the values row by row of the book, as this is a ROW-correct file
            tmp = new Vector();
            
            // The condition is always true. It only resets col to 0 before each row, and the loop
            // ends only when readLine returns null.
            while ((col = 0) < 1) {
                String rawRow = in.readLine();
                if (rawRow == null) break;
                String name = null, email = null;
                
                int nextComma=-1, startPos=0;
                
                // read in the values, split at each comma outside a quoted value
                while (col < lastCol && nextComma != rawRow.length()) {
                    int from = rawRow.startsWith("\"", startPos) ? rawRow.indexOf('"', startPos + 1) : startPos;
                    nextComma = rawRow.indexOf(',', Math.max(from, startPos));
                    // The last field runs to the end of the line; setting nextComma to the length
                    // also ends the inner loop.
                    if (nextComma == -1) nextComma = rawRow.length();
                    String tmpValue = rawRow.substring(startPos,nextComma);
                    startPos = nextComma+1;
                    
                    if (col == displayNameCol) name = tmpValue;
                    else if (col == emailCol) email  = tmpValue;
                    
                    ++col;
                }
                
                if (email != null && email.trim().length() > 0) {
                    // remove the FIRST and LAST characters (the surrounding quotes)
                    if (name != null && name.trim().length() > 0) {
                        // a one-character value becomes empty
                        name = name.substring(1,Math.max(1, name.length()-1));
                    }
                    
                    email = email.substring(1,Math.max(1, email.length()-1));
                    
                    // add record to the vector now
                    tmp.addElement(new ImportedEntry(name,email,""));
                }
            }
        }
        catch (IOException ie) { throw ie; }
        catch (Exception e) { LOG.error("Exception in importEntries", e); tmp = null; }
        finally { try { in.close(); } catch (Exception x) { } }
        
        // Null only after a non-IO exception; a file with no usable rows gives an empty
        // enumeration.
        return (tmp == null) ? null : tmp.elements();
    }
}
