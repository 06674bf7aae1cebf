package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a well-known-text coordinate system (KEYWORD[arg, ...]): its keyword and its
 * arguments, each a String (quoted text), a Double (number), a bare word or a nested WktNode.
 */
final class WktNode {

	final String keyword;
	final List<Object> args = new ArrayList<Object>();

	private WktNode(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Parses the text; null when it is not well-formed.
	 */
	static WktNode parse(String text) {
		if (text == null) {
			return null;
		}
		int[] pos = { 0 };
		try {
			WktNode node = parseNode(text, pos);
			skipSpaces(text, pos);
			return pos[0] == text.length() ? node : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static WktNode parseNode(String text, int[] pos) {
		skipSpaces(text, pos);
		String keyword = readWord(text, pos);
		if (keyword.length() == 0) {
			throw new IllegalArgumentException("keyword expected at " + pos[0]);
		}
		WktNode node = new WktNode(keyword.toUpperCase());
		skipSpaces(text, pos);
		char open = text.charAt(pos[0]);
		if (open != '[' && open != '(') {
			throw new IllegalArgumentException("'[' expected at " + pos[0]);
		}
		char close = open == '[' ? ']' : ')';
		pos[0]++;
		while (true) {
			skipSpaces(text, pos);
			char c = text.charAt(pos[0]);
			if (c == close) {
				pos[0]++;
				return node;
			}
			if (c == ',') {
				pos[0]++;
				continue;
			}
			if (c == '"') {
				int end = pos[0] + 1;
				StringBuilder s = new StringBuilder();
				while (true) {
					char d = text.charAt(end);
					if (d == '"') {
						if (end + 1 < text.length() && text.charAt(end + 1) == '"') {
							s.append('"');
							end += 2;
							continue;
						}
						break;
					}
					s.append(d);
					end++;
				}
				node.args.add(s.toString());
				pos[0] = end + 1;
			} else if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
				int start = pos[0];
				while (pos[0] < text.length() && "+-.0123456789eE".indexOf(text.charAt(pos[0])) >= 0) {
					pos[0]++;
				}
				node.args.add(Double.valueOf(text.substring(start, pos[0])));
			} else {
				int start = pos[0];
				String word = readWord(text, pos);
				if (word.length() == 0) {
					throw new IllegalArgumentException("unexpected character at " + pos[0]);
				}
				int after = pos[0];
				skipSpaces(text, pos);
				if (pos[0] < text.length() && (text.charAt(pos[0]) == '[' || text.charAt(pos[0]) == '(')) {
					pos[0] = start;
					node.args.add(parseNode(text, pos));
				} else {
					pos[0] = after;
					node.args.add(word);
				}
			}
		}
	}

	private static String readWord(String text, int[] pos) {
		int start = pos[0];
		while (pos[0] < text.length()
				&& (Character.isLetterOrDigit(text.charAt(pos[0])) || text.charAt(pos[0]) == '_')) {
			pos[0]++;
		}
		return text.substring(start, pos[0]);
	}

	private static void skipSpaces(String text, int[] pos) {
		while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) {
			pos[0]++;
		}
	}

	/** The first argument when it is text (the element's name), else null. */
	String name() {
		return !args.isEmpty() && args.get(0) instanceof String ? (String) args.get(0) : null;
	}

	/** The first direct child with one of the keywords, or null. */
	WktNode child(String... keywords) {
		for (Object arg : args) {
			if (arg instanceof WktNode) {
				for (String k : keywords) {
					if (((WktNode) arg).keyword.equals(k)) {
						return (WktNode) arg;
					}
				}
			}
		}
		return null;
	}

	/** The number at the argument index, or NaN. */
	double number(int index) {
		if (index < args.size()) {
			Object arg = args.get(index);
			if (arg instanceof Double) {
				return (Double) arg;
			}
			if (arg instanceof String) {
				try {
					return Double.parseDouble((String) arg);
				} catch (NumberFormatException e) {
					return Double.NaN;
				}
			}
		}
		return Double.NaN;
	}

	/** The code of the element's own AUTHORITY (or WKT2 ID) child, or -1. */
	int authorityCode() {
		WktNode authority = child("AUTHORITY", "ID");
		if (authority == null) {
			return -1;
		}
		double code = authority.number(1);
		return Double.isNaN(code) ? -1 : (int) code;
	}
}
