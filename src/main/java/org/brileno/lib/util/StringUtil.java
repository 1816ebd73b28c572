/*
 * Null-safe emptiness check: true for null or a zero-length string, while whitespace counts as
 * non-empty.
 */
package org.brileno.lib.util;

public class StringUtil {

	public static boolean IsEmpty(String val) {
		return val == null || "".equalsIgnoreCase(val);
	}

}
