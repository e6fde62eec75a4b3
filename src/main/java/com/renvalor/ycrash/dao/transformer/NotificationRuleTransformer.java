/*
 * Maps a NotificationRule onto a UniversalObject under the four key names below, and back again.
 * The email list is stored as one comma-joined string and split again on read.
 */
package com.renvalor.ycrash.dao.transformer;

import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts notification rules to and from the stored records; emails are kept comma-joined.
 */
public class NotificationRuleTransformer {
	public static final String HOST = "host";
	public static final String APP = "app";
	public static final String EMAILS = "emails";
	public static final String STATUS = "status";

	public static UniversalObject transformToUniversalObject(NotificationRule rule) {
		UniversalObject uo = new UniversalObject();
		// setId takes an int, so a rule with a null id is stored without one rather than unboxed.
		if (rule.getId() != null) {
			uo.setId(rule.getId());
		}
		uo.put(HOST, rule.getHost());
		uo.put(APP, rule.getApp());
		// A null list is stored as an empty string, which reads back as an empty list.
		uo.put(EMAILS, rule.getEmails() == null ? "" : String.join(",", rule.getEmails()));
		uo.put(STATUS, rule.getStatus());
		return uo;
	}

	public static List<NotificationRule> transformToNotifications(List<UniversalObject> uos) {
		List<NotificationRule> rules = new ArrayList<NotificationRule>(uos.size());
		for (UniversalObject uo : uos) {
			rules.add(transformToNotification(uo));
		}
		return rules;
	}

	public static NotificationRule transformToNotification(UniversalObject uo) {
		String emails = uo.get(EMAILS);
		// The empty check is needed because splitting an empty string yields one empty element.
		// The copy into an ArrayList makes the list resizable, unlike the list from Arrays.asList.
		List<String> emailList = emails == null || emails.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(emails.split(",")));
		return new NotificationRule(uo.getId(), uo.get(HOST), uo.get(APP), emailList, uo.get(STATUS));
	}
}
