/*
 * Parses one category line of the form "name = rel1, rel2" into a name and the relation types it
 * groups, keeping only relations that the current AudioDB instance already defines. AudioDB.load
 * builds these after reading its audio entries, so AudioDB.instance() must already point at the
 * loading instance.
 */
package org.lannevel.aa.audb;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Relationship category, contains list of relationship types that fall into a
 * given category
 */
public class RelCat {

    private static final Category LOG = Category.getInstance(RelCat.class.getName());

    // INSTANCE DATA ============================================================

    private String name;
    private Vector relNames;

    // ACCESSORS ================================================================

    public String getName() {
        return name;
    }

    public Enumeration getRelations() {
        return relNames.elements();
    }

    public RelCat(String catDef) throws Exception {
        int eqInd = catDef.indexOf('=');
        if (eqInd == -1) {
            throw new Exception("= sign missing in RelCat def: " + catDef);
        }
        // For "family = mom, dad", name is "family" and the tokens "mom" and "dad" are trimmed and
        // checked; only text after the first '=' is split on commas.
        name = catDef.substring(0, eqInd).trim();
        StringTokenizer t = new StringTokenizer(catDef.substring(eqInd + 1), ",");
        relNames = new Vector();
        String relName;
        AudioDB audb = AudioDB.instance();
        while (t.hasMoreTokens()) {
            relName = t.nextToken().trim();
            // Undefined relations are dropped with an error instead of failing the whole category,
            // so a category can end up with no relations.
            if (audb.isRelationDefined(relName)) {
                relNames.addElement(relName);
            } else {
                LOG.error("Undefined relation referenced from category " + name + ": " + relName + " (ignored)");
            }
        }
    }
}
