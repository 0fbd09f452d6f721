/*
 * Checks UidUtils.isValid on CHE numbers: a wrong or missing final digit fails, and the trailing "
 * MWST" passes only when the second argument is true.
 */
package lish.model.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UidUtilsTest {

	@Test
	public void checkDigitAndVatSuffix() {
		assertTrue(UidUtils.isValid("CHE-116.281.710", false));
		assertTrue(UidUtils.isValid("CHE-116.281.710 MWST", true));
		assertFalse(UidUtils.isValid("CHE-116.281.710 MWST", false));
		assertFalse(UidUtils.isValid("CHE-116.281.711", true));
		assertFalse(UidUtils.isValid("CHE-116.281", true));
	}
}
