package tj.orgimport.portlet;

/**
 * Transliterates Russian Cyrillic letters, written as the escapes of their Windows-1251 codes
 * (as in REGIONS), to Latin. Upper-case letters give their Latin with the first letter
 * capitalized; every other character is kept as it is.
 */
public class Translit {

	// lower-case letters, index-aligned with LATIN
	private static final String CYRILLIC = "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00b8\u00e6\u00e7\u00e8\u00e9"
			+ "\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9"
			+ "\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff";
	private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "yo", "zh", "z", "i", "y",
			"k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch",
			"", "y", "", "e", "yu", "ya"};

	public String cyr2lat(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			boolean upper = (c >= '\u00c0' && c < '\u00e0') || c == '\u00a8';
			int index = CYRILLIC.indexOf(c == '\u00a8' ? '\u00b8' : upper ? c + 32 : c);
			if (index == -1) {
				sb.append(c);
			} else if (upper && !LATIN[index].isEmpty()) {
				sb.append(Character.toUpperCase(LATIN[index].charAt(0))).append(LATIN[index].substring(1));
			} else {
				sb.append(LATIN[index]);
			}
		}
		return sb.toString();
	}
}
