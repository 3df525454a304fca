/*
 * Null-safe check that a map has at least one entry.
 */
package com.beldenia.redline.kmsutils;

import java.util.Map;

public class CollectionUtils {

	static public boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}
}
