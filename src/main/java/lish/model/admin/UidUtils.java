package lish.model.admin;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

/**
 * The Swiss enterprise identification number (UID): CHE-123.456.789, optionally followed by MWST,
 * TVA or IVA, with a check digit (modulo 11).
 */
public class UidUtils {

	private static final Pattern UID = Pattern.compile("^CHE-?(\\d{3})\\.?(\\d{3})\\.?(\\d{3})( ?(MWST|TVA|IVA))?$");
	private static final int[] WEIGHTS = { 5, 4, 3, 2, 7, 6, 5, 4 };

	/**
	 * @param vatSuffixAllowed the UID may end in MWST, TVA or IVA
	 */
	public static void validate(Object key, String uid, boolean vatSuffixAllowed, List<ValidationMessage> validationMessages) {
		if (!isValid(uid, vatSuffixAllowed)) {
			validationMessages.add(new ValidationMessage(key, Resources.getString("UidUtils.invalid")));
		}
	}

	public static boolean isValid(String uid, boolean vatSuffixAllowed) {
		if (uid == null) {
			return false;
		}
		Matcher matcher = UID.matcher(uid.trim().toUpperCase());
		if (!matcher.matches() || !vatSuffixAllowed && matcher.group(4) != null) {
			return false;
		}
		String digits = matcher.group(1) + matcher.group(2) + matcher.group(3);
		int sum = 0;
		for (int i = 0; i < WEIGHTS.length; i++) {
			sum += WEIGHTS[i] * (digits.charAt(i) - '0');
		}
		int check = 11 - sum % 11;
		if (check == 11) {
			check = 0;
		}
		return check != 10 && check == digits.charAt(8) - '0';
	}
}
