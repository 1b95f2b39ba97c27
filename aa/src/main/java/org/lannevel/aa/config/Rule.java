/*
 * Pairs a mail header name with a case-insensitive regular expression and an action string, and
 * tests whether any value of that header in a MIME message matches. Config builds one per numbered
 * rule entry read from properties. The regex is compiled once in the constructor; a pattern that
 * fails to compile is logged and replaced by a fixed literal pattern, so the rule stays usable but
 * effectively inert.
 */
package org.lannevel.aa.config;

import gnu.regexp.RE;
import gnu.regexp.REException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;
import org.lannevel.aa.util.Assertions;

/**
 * Used by {@link Rules}. Immutable.
 */
public class Rule {

    private static final Category LOG = Category.getInstance(Rule.class);
    /**
     * Built once in the constructor; matches() uses this rather than the raw regex string.
     */
    private RE compiledRegex;
    private String header;
    private String regex;
    private String action;

    public String getAction() {
        return action;
    }

    public String getHeader() {
        return header;
    }

    public String getRegex() {
        return regex;
    }

    public boolean matches(MimeMessage msg) {
        Assertions.ssert(msg);
        try {
            String[] vals = msg.getHeader(header);
            // A message lacking the header cannot match, so the rule does not fire.
            if (vals == null || vals.length == 0) {
                return false;
            }
            // A header may occur several times, and one matching value is enough: two values where
            // only the second matches still return true.
            for (int i = 0; i < vals.length; i++) {
                if (compiledRegex.isMatch(vals[i])) {
                    return true;
                }
            }
            return false;
        } catch (MessagingException e) {
            LOG.error("error while checking rule for header: " + header, e);
            return false;
        }
    }

    public String toString() {
        return super.toString()
            + ",action="
            + action
            + ",header="
            + header
            + ",regex="
            + regex;
    }

    /**
     * @param header Non-null header name.
     * @param regex Non-null regex.
     * @param action Non-null action.
     */
    public Rule(String header, String regex, String action) {
        Assertions.ssert(header);
        Assertions.ssert(regex);
        Assertions.ssert(action);
        this.header = header;
        this.regex = regex;
        this.action = action;
        try {
            compiledRegex = new RE(regex, RE.REG_ICASE);
        } catch (REException e) {
            LOG.error("invalid regex in rule for header " + header + ": " + regex, e);
            try {
                // Fall back to a regex that practically never matches
                compiledRegex = new RE("dIsAbLeD");
            } catch (Exception ignore) {
                // Can't get here
            }
        }
    }

}
