/*
 * Holds shared lookup constants: two parallel five-entry string arrays and a set of multiples of
 * five built once when the class loads.
 */
package com.torrobex.crystalexpress.demo.util;

import java.util.HashSet;
import java.util.Set;

public class CategoryConstants {
	public static final String[] streamTypes = {
	        "STREAM",
	        "STREAM",
	        "STREAM",
	        "STREAM",
	        "STREAM"
	};
	public static final String[] newsCategories = {
	        "NEWS",
	        "BUSINESS",
	        "SPORT",
	        "FUTURE",
	        "EARTH"
	};

	public static final Set<Integer> multiplesOfFive = new HashSet<Integer>();
	static {
		// Adds 5, 10, and so on up to 50: ten values.
		for (int i = 5; i <= 50; i++) {
			if (i % 5 == 0)
				multiplesOfFive.add(i);
		}
	}
}
