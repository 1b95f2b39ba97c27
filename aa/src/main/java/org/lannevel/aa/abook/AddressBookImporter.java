package org.lannevel.aa.abook;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Popular address book file formats and the ability to read them in
 */
public interface AddressBookImporter {
    /** Does whatever checking determines whether this implementation knows how to import the given file or not */
    public boolean canGrok(File f) throws IOException;
    
    /** returns an {@link java.util.Enumeration Enumeration} of {@link ImportedEntry ImportedEntry} records found in the file */
    public Enumeration importEntries(File f) throws IOException;
}
