package com.belnovo;

/**
 * Finds a byte pattern in a byte array (Knuth-Morris-Pratt).
 */
public class KmpSearch {

	/** Index of the first occurrence of pattern in data, or -1. */
	public static int indexOf(byte[] data, byte[] pattern) {
		if (data == null || pattern == null || pattern.length == 0) {
			return -1;
		}
		int[] failure = new int[pattern.length];
		for (int i = 1, k = 0; i < pattern.length; i++) {
			while (k > 0 && pattern[i] != pattern[k]) {
				k = failure[k - 1];
			}
			if (pattern[i] == pattern[k]) {
				k++;
			}
			failure[i] = k;
		}
		for (int i = 0, k = 0; i < data.length; i++) {
			while (k > 0 && data[i] != pattern[k]) {
				k = failure[k - 1];
			}
			if (data[i] == pattern[k]) {
				k++;
			}
			if (k == pattern.length) {
				return i - pattern.length + 1;
			}
		}
		return -1;
	}
}
