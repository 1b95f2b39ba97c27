package org.lannevel.aa.config;

import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;
import org.lannevel.aa.util.REUtil;

/**
 * Ordered list of Rule objects. getMatchingFor tests, in this order: the not-CC check, the
 * from-yourself check, ordinary rules, domain rules, then mailing-list rules.
 */
public class Rules {

	private static final Category LOG = Category.getInstance(Rules.class
			.getName());

	private Vector rules; // list of Rule

	public Rules() {
		rules = new Vector();
	}

	public void add(Rule lh) {
		rules.addElement(lh);
	}

	public Enumeration getAll() {
		return rules.elements();
	}

	/**
	 * Tries to figure out if the email is from a mailing list. How dumb but how
	 * effective...
	 */
	private boolean isMailingList(MimeMessage m, String userEmail) {
		if (new Rule("Return-Path", userEmail, "speak, relation=\"mailing list\"")
				.matches(m))
			return true;
		if (new Rule("Cc", userEmail, "speak, relation=\"mailing list\"")
				.matches(m))
			return true;
		return false;
	}

	/**
	 * Finds rule that best matches message
	 * 
	 * @return rule that matches, <B>can be null!!</B>
	 */
	public Rule getMatchingFor(MimeMessage m) {
		// A missing or empty From header makes getFrom()[0] throw here; the catch keeps debug
		// logging from stopping the lookup.
		if (LOG.isDebugEnabled())
			try {
				LOG.debug("Checking rules for msg: from={"
						+ m.getFrom()[0] + "}, subject={" + m.getSubject()
						+ "}");
			} catch (Exception e) {
			}

		
		// check if we are not CC'ed/BCC'ed on the email
		// we assume we will be in
		try {
			String userEmail = Config.instance().getUserEmail();
			if (Config.instance().isNotCCEnabled()) {
				if ( userEmail != null ) {
					// The user's address must appear either at the start of To or inside angle
					// brackets. If it is in neither, the don't_speak rule is returned.
					Rule resultR = new Rule("To", REUtil.quoteMeta(userEmail)
							+ ".*", "don't_speak, relation=\"yourself\"");
					Rule resultR2 = new Rule("To", ".*?" + REUtil.quoteMeta("<" + userEmail + ">") + ".*",
							"don't_speak, relation=\"yourself\"");
					if (!(resultR.matches(m) || resultR2.matches(m))) {
						
						return resultR;
					}
						
				}
			}
		} catch (Exception ex) {
			LOG.error("Not CC test failed", ex);
		}

		// check if we are From: ourselves (i.e. email between different
		// POP3 accounts)
		try {
			String userEmail = Config.instance().getUserEmail();
			
			// A blank address is skipped; otherwise its quoted pattern would match any From
			// header.
			if (userEmail != null && userEmail.trim().length() > 0) {
				
				// in case we are simply from ourselves
				Rule resultR = new Rule("From", REUtil.quoteMeta(userEmail)
						+ ".*", "speak, relation=\"yourself\"");
				if (resultR.matches(m))
					return resultR;
				
				// in case our address is enclosed in angle brackets
				// as part of the From: line, e.g. From: Name <user@host>
				Rule resultR2 = new Rule("From", ".*?" + REUtil.quoteMeta("<" + userEmail + ">") + ".*",
						"speak, relation=\"yourself\"");
				
				if (resultR2.matches(m))
					return resultR2;
			}
			
		} catch (Exception ex) {
			LOG.error("From yourself test failed", ex);
		}

		// try regex-based rules first
		Enumeration e = rules.elements();
		Rule lh;
		// Rules are tried in insertion order, and the first match wins.
		while (e.hasMoreElements()) {
			lh = (Rule) e.nextElement();
			
			// an '@' at index 4 of the regex marks a domain-based rule
			char f = lh.getRegex().length() > 4 ? lh.getRegex().charAt(4) : ' ';
			if (f == '@') // means this is a domain-based rule, skip it
				continue;

			// check this rule
			if (lh.matches(m)) {
				LOG.debug("Found matching rule: " + lh);
				return lh;
			}
		}

		// try domain-based rules now
		e = rules.elements();
		while (e.hasMoreElements()) {
			lh = (Rule) e.nextElement();
			
			// an '@' at index 4 of the regex marks a domain-based rule
			char f = lh.getRegex().length() > 4 ? lh.getRegex().charAt(4) : ' ';
			if (f != '@') // means this is not a domain-based rule, skip it
				continue;

			// check this rule
			if (lh.matches(m)) {
				LOG.debug("Found matching rule: " + lh);
				return lh;
			}
		}

		// mailing list detection at the end
		e = rules.elements();
		while (e.hasMoreElements()) {
			lh = (Rule) e.nextElement();
			
			// for every mailing list rule
			if (lh.getAction().indexOf("mailing list") != -1) {
				// check if message is from mailing list
				if (isMailingList(m, lh.getRegex())) {
					LOG.debug(("Found matching rule: ") + lh);
					return lh;
				}
			}
		}

		LOG.debug("No matching rule found");
		// Callers must handle null when no rule matches.
		return null;
	}

	/**
	 * Returns a new Rules with this list's entries followed by those of l; neither input changes.
	 * The Rule objects themselves are shared, not copied.
	 */
	public Rules plus(Rules l) {
		if (LOG.isDebugEnabled())
			LOG.debug("Adding rules: " + "ruleset1={" + toString()
					+ "}, ruleset2={" + l.toString() + "}");
		Rules rules = new Rules();
		rules.rules = new Vector(this.rules.size() + l.rules.size());
		Enumeration e1 = getAll();
		while (e1.hasMoreElements()) {
			rules.rules.addElement(e1.nextElement());
		}
		Enumeration e2 = l.getAll();
		while (e2.hasMoreElements()) {
			rules.rules.addElement(e2.nextElement());
		}
		return rules;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(' ');
		sb.append('[');
		Enumeration keys = getAll();
		while (keys.hasMoreElements()) {
			sb.append(keys.nextElement().toString());
			sb.append('\n');
		}
		sb.append(']');
		return sb.toString();
	}

}
