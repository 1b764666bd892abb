package com.veltaza.passbook;

/**
 * Helpers for Login's masked mode, where the field shows one secret symbol per typed character.
 */
public class UtilString {
	private static final char SECRET_SYMBOL = '\u2022';

	public static String replaceAllSymbolsToSecrets(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
			sb.append(SECRET_SYMBOL);
		return sb.toString();
	}

	public static int countSecretSymbols(String s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++)
			if (isSymbolSecret(s.charAt(i)))
				count++;
		return count;
	}

	/**
	 * Index of the first character that is not the secret symbol, or -1.
	 */
	public static int indexOfNotSecretSymbol(String s) {
		for (int i = 0; i < s.length(); i++)
			if (!isSymbolSecret(s.charAt(i)))
				return i;
		return -1;
	}

	public static boolean isSymbolSecret(char c) {
		return c == SECRET_SYMBOL;
	}
}
