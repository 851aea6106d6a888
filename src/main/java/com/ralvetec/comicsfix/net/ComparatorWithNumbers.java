/*
 * Walks both lowercased titles with separate indexes and compares them character by character,
 * except where both stand at digits; there it takes each whole digit run and compares the runs as
 * numbers before moving both indexes past them.
 */
package com.ralvetec.comicsfix.net;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders books by title, ignoring case, with the numbers inside titles compared by value, so
 * "#2" comes before "#10".
 */
public class ComparatorWithNumbers implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject a, JSONObject b) {
		String s1 = a.optString("title").toLowerCase();
		String s2 = b.optString("title").toLowerCase();
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i), c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = digitsEnd(s1, i), e2 = digitsEnd(s2, j);
				String n1 = stripZeros(s1.substring(i, e1)), n2 = stripZeros(s2.substring(j, e2));
				// Once leading zeros are stripped, a longer run is the larger number, so length
				// decides first and equal lengths compare as text, with no parsing and no
				// overflow. Example: "10" against "2" gives 2 - 1 = 1, so "#2" sorts first.
				if (n1.length() != n2.length())
					return n1.length() - n2.length();
				int r = n1.compareTo(n2);
				if (r != 0)
					return r;
				i = e1;
				j = e2;
			} else {
				if (c1 != c2)
					return c1 - c2;
				i++;
				j++;
			}
		}
		// When one title runs out first, the title with fewer characters left sorts first, so
		// "issue" comes before "issue #1".
		return (s1.length() - i) - (s2.length() - j);
	}

	private static int digitsEnd(String s, int start) {
		while (start < s.length() && Character.isDigit(s.charAt(start)))
			start++;
		return start;
	}

	private static String stripZeros(String n) {
		int k = 0;
		// Stops one character short of the end, so "000" keeps a single "0" rather than becoming
		// empty.
		while (k < n.length() - 1 && n.charAt(k) == '0')
			k++;
		return n.substring(k);
	}
}
