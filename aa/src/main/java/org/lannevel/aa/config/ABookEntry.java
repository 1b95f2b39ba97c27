/*
 * Holds one address book contact: a name, two emails and a relation label. Blank or
 * whitespace-only strings are stored as null, so callers test for null rather than for empty text.
 */
package org.lannevel.aa.config;

import org.lannevel.aa.abook.ImportedEntry;

public class ABookEntry {

  private String name;
  private String email;
  private String altEmail;
  private String relation;

  public String getAltEmail() {
    return altEmail;
  }

  public String getEmail() {
    return email;
  }

  public String getName() {
    return name;
  }

  public String getRelation() {
    return relation;
  }

  public void importFrom(ImportedEntry entry) {
    name = emptyIsNull(entry.getName());
    email = emptyIsNull(entry.getEmail());
    altEmail = emptyIsNull(entry.getEmail2());
    relation = null;
  }

  /**
   * The relation is not consulted, so an entry that has only a relation counts as empty.
   */
  public boolean isEmpty() {
    return emptyIsNull(name) == null && emptyIsNull(email) == null && emptyIsNull(altEmail) == null;
  }

  public boolean isValid() {
    // At least one email must contain '@' and the relation must be set. An entry built by
    // importFrom has a null relation and so is never valid.
    return ((email != null && email.indexOf('@') != -1) || (altEmail != null && altEmail.indexOf('@') != -1)) && relation != null;
  }

  public void reset() {
    email = altEmail = name = relation = null;
  }

  /**
   * Text that is not blank is returned untrimmed, so " a " stays " a ".
   */
  private static String emptyIsNull(String s) {
    return s != null ? (s.trim().length() == 0 ? null : s) : null;
  }

  public ABookEntry(String n, String e1, String e2, String relation) {
    this.name = emptyIsNull(n);
    this.email = emptyIsNull(e1);
    this.altEmail = emptyIsNull(e2);
    this.relation = emptyIsNull(relation);
  }
  public ABookEntry(ImportedEntry e) {
    importFrom(e);
  }
}
