package org.lannevel.aa.abook;

import java.io.File;
import java.io.IOException;

/**
 * a singleton which polls a series of {@link org.lannevel.aa.abook.AddressBookImporter AddressBookImporter} implementations
 *    in order, for discerning the identity or nature of a File an up to this point unknown piece of software
 * <p/>
 * The implementations will be tried in this order:
 * <ol>
 *     <li>OutlookImporter</li>
 *     <li>PalmMacImporter</li>
 *     <li>NetscapeImporter</li>
 *     <li>VCardImporter</li>
 *     <li>CsvImporter</li>
 * </ol>
 */
public class ImporterFactory {
    private static ImporterFactory instance;
    private ImporterFactory() {
        // Order matters because getImporter stops at the first importer whose canGrok returns
        // true.
        importers = new AddressBookImporter[] {
            new OutlookImporter(), new PalmMacImporter(), new NetscapeImporter(), new VCardImporter(),
            new CsvImporter()
        };
    }
    
    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ImporterFactory instance() {
        if (instance == null)
            instance = new ImporterFactory();
        return instance;
    }
    
    private AddressBookImporter[] importers;
    
    /** returns the first implementation whose AddressBookImporter#canGrok returns true */
    public AddressBookImporter getImporter(File f) throws IOException {
        AddressBookImporter retVal = null;
        
        // Returns null when no importer matches. An IOException from any canGrok propagates and
        // stops the search.
        for (int i=0; i<importers.length; ++i) {
            if (importers[i].canGrok(f)) {
                retVal = importers[i]; break;
            }
        }
        
        return retVal;
    }
};
