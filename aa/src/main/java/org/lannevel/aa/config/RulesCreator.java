/*
 * Adds up to three Subject-header rules with action speak to the given Properties, one for each
 * enabled flag. Each rule is paired with a ruleDescr entry that names it by number.
 */
package org.lannevel.aa.config;

import java.util.Properties;

/**
 * Writes the property entries for the optional subject-based "speak" rules
 * (replies, urgent and important messages).
 */
public class RulesCreator {

	public void createRules(Properties config, boolean unlessReply,
			boolean unlessUrgent, boolean unlessImportant) {

		// Rule and description numbers start at 1 and advance together only after an enabled rule,
		// so disabled flags leave no gaps: with only unlessUrgent and unlessImportant set, the
		// rules become rule.1 and rule.2.
		int ruleNo = 1;
		int descrNo = 1;

		if (unlessReply) {
			// Properties.put replaces any existing entry with the same key.
			config.put("ruleDescr." + descrNo + ".type", "UNLESS_REPLY");
			config.put("ruleDescr." + descrNo + ".rule", String.valueOf(ruleNo));

			config.put("rule." + ruleNo + ".header", "Subject");
			// Accepts Re: or re: but not RE:, because only the first letter has both cases.
			config.put("rule." + ruleNo + ".regex", "[Rr]e:(.*)");
			config.put("rule." + ruleNo + ".action", "speak");
			config.put("rule." + ruleNo + ".descr", String.valueOf(descrNo));

			ruleNo++;
			descrNo++;
		}

		if (unlessUrgent) {
			config.put("ruleDescr." + descrNo + ".type", "UNLESS_URGENT");
			config.put("ruleDescr." + descrNo + ".rule", String.valueOf(ruleNo));

			config.put("rule." + ruleNo + ".header", "Subject");
			// Each bracket accepts either case, so urgent, URGENT or Urgent anywhere in the
			// subject matches.
			config.put("rule." + ruleNo + ".regex",
					"(.*?)[Uu][Rr][Gg][Ee][Nn][Tt](.*)");
			config.put("rule." + ruleNo + ".action", "speak");
			config.put("rule." + ruleNo + ".descr", String.valueOf(descrNo));

			ruleNo++;
			descrNo++;
		}

		if (unlessImportant) {
			config.put("ruleDescr." + descrNo + ".type", "UNLESS_IMPORTANT");
			config.put("ruleDescr." + descrNo + ".rule", String.valueOf(ruleNo));

			config.put("rule." + ruleNo + ".header", "Subject");
			config.put("rule." + ruleNo + ".regex",
					"(.*?)[Ii][Mm][Pp][Oo][Rr][Tt][Aa][Nn][Tt](.*)");
			config.put("rule." + ruleNo + ".action", "speak");
			config.put("rule." + ruleNo + ".descr", String.valueOf(descrNo));

			ruleNo++;
			descrNo++;
		}
	}
}
