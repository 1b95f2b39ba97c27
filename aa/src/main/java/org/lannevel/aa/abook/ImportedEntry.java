package org.lannevel.aa.abook;

/** 
 * Container for an address book entry from some other application's address book file.
 * <p/>
 * Provides up to two emails to go with a name of the person for this entry.
 */
public class ImportedEntry {
    private String name;
    private String email1;
    private String email2;
    
    /** returns first email address of the entry */
    public String getEmail() { return email1; }
    /** returns second email address of the entry, or null if unknown */
    public String getEmail2() { return email2; }
    public String getName() { return name; }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString())
           .append("[name=").append(name).append(", email1=").append(email1)
           .append(", email2=").append(email2).append("]");
        
        return sb.toString();
    }
    
    /**
     * email2 stays null here.
     */
    public ImportedEntry(String name0, String email0) {
        name = name0;
        email1 = email0;
    }
    
    /**
     * Callers may pass "" rather than null for email2, as CsvImporter does.
     */
    public ImportedEntry(String name0, String email1, String email2) {
        name = name0; this.email1 = email1; this.email2 = email2;
    }
}
