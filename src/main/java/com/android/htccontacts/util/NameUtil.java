package com.android.htccontacts.util;

import android.text.TextUtils;

import java.lang.Character.UnicodeBlock;
import java.util.Locale;

/**
 * Guesses a name's cultural style from its characters, then joins given, middle and family parts
 * in the order and spacing of that style.
 */
public class NameUtil {
	/**
	 * Passes lastname as givenNames and firstname as familyNames. For Western names this gives
	 * "Smith, John", or "John Smith" when isNGB is set. Chinese and Korean give "王小明" and Japanese
	 * gives "山田 太郎".
	 */
	public static String conjectFirstLastName(String firstname, String lastname,boolean isNGB) {
		int fullNameStyle = guessFullNameStyle(firstname, lastname, null);
		fullNameStyle = getAdjustedFullNameStyle(fullNameStyle);
		String fullName = joinName(lastname, firstname, null, fullNameStyle, isNGB);
		return fullName;
	}
	
	/**
	 * Same as conjectFirstLastName, except that isNGB also flips CJK and Japanese names to
	 * firstname first.
	 */
	public static String conjectFirstLastNameForceOrder(String firstname, String lastname,boolean isNGB) {
		int fullNameStyle = guessFullNameStyle(firstname, lastname, null);
		fullNameStyle = getAdjustedFullNameStyle(fullNameStyle);
		String fullName = joinNameForceOrder(lastname, firstname, null, fullNameStyle, isNGB);
		return fullName;
	}
	
	/**
	 * Resolves the two vague styles from the default locale's language. UNDEFINED becomes
	 * Japanese, Korean or Chinese under ja, ko or zh, and Western otherwise. CJK becomes Japanese
	 * or Korean under ja or ko, and Chinese otherwise. Other styles pass through unchanged.
	 */
	public static int getAdjustedFullNameStyle(int fullNameStyle) {
		String currentLang = Locale.getDefault().getLanguage().toLowerCase();
		String japaneseLang = Locale.JAPANESE.getLanguage().toLowerCase();
		String chineseLang1 = Locale.CHINESE.getLanguage().toLowerCase();
		String koreanLang = Locale.KOREAN.getLanguage().toLowerCase();
		if (fullNameStyle == FullNameStyle.UNDEFINED) {
			if (japaneseLang.equals(currentLang)) {
				fullNameStyle = FullNameStyle.JAPANESE;
			} else if (koreanLang.equals(currentLang)) {
				fullNameStyle = FullNameStyle.KOREAN;
			} else if (chineseLang1.equals(currentLang)) {
				fullNameStyle = FullNameStyle.CHINESE;
			} else{
				fullNameStyle = FullNameStyle.WESTERN;
			}
		} else if (fullNameStyle == FullNameStyle.CJK) {
			if (japaneseLang.equals(currentLang)) {
				fullNameStyle = FullNameStyle.JAPANESE;
			} else if (koreanLang.equals(currentLang)) {
				fullNameStyle = FullNameStyle.KOREAN;
			} else {
				fullNameStyle = FullNameStyle.CHINESE;
			}
		}
		return fullNameStyle;
	}
	
	/**
	 * Guesses the full name style from a full name by just looking at the
	 * characters of its parts.
	 *
	 * @param givenNames The structured name given names.
	 * @param familyNames The structured name family name.
	 * @param middleName The structured name middle name.
	 * @return The guessed style or UNDEFINED if cannot be determined.
	 */
	public static int guessFullNameStyle(String givenNames, String familyNames,	String middleName) {
		int style = NameUtil.FullNameStyle.UNDEFINED;

		// Given names decide first, and only an inconclusive result (UNDEFINED, WESTERN or CJK)
		// looks further. A Japanese or Korean family name returns at once. Any defined middle-name
		// style then overrides. Example: given "Taro" (WESTERN) with family "やまだ" gives JAPANESE.
		style = NameUtil.guessFullNameStyle(givenNames);
		if ((style == NameUtil.FullNameStyle.UNDEFINED) ||
				(style == NameUtil.FullNameStyle.WESTERN) ||
				(style == NameUtil.FullNameStyle.CJK)) {
			int altStyle = NameUtil.guessFullNameStyle(familyNames);
			if (altStyle != NameUtil.FullNameStyle.UNDEFINED) {
				style = altStyle;
				if ((style != NameUtil.FullNameStyle.WESTERN) && (style != NameUtil.FullNameStyle.CJK)) {
					return style;
				}
			}

			altStyle = NameUtil.guessFullNameStyle(middleName);
			if (altStyle != NameUtil.FullNameStyle.UNDEFINED) {
				style = altStyle;
			}
		}

		return style;
	}

	/**
	 * @see #guessFullNameStyle(String, String, String)
	 */
	public static int guessFullNameStyle(String fullName) {
		// Null input, and input with no letters, yields UNDEFINED.
		if (fullName == null) {
			return NameUtil.FullNameStyle.UNDEFINED;
		}

		int style = NameUtil.FullNameStyle.UNDEFINED;
		fullName = fullName.trim();
		// Steps by code point so supplementary characters such as CJK Extension B are read whole
		// rather than as surrogate halves.
		for (int i = 0; i < fullName.length(); i += Character.charCount(Character.codePointAt(fullName, i))) {
			int codePoint = Character.codePointAt(fullName, i);
			if (Character.isLetter(codePoint)) {
				UnicodeBlock unicodeBlock = UnicodeBlock.of(codePoint);
				if(!NameUtil.isLatinUnicodeBlock(unicodeBlock)) {
					// The first ideograph ends this scan, and only the rest of the string is
					// searched for kana or Hangul.
					if( NameUtil.isCJKUnicodeBlock( unicodeBlock ) )
						return NameUtil.guessCJKNameStyle( fullName, i + Character.charCount( codePoint ) );
					else if( NameUtil.isJapanesePhoneticUnicodeBlock( unicodeBlock ) )
						return FullNameStyle.JAPANESE;
					else if( NameUtil.isKoreanUnicodeBlock( unicodeBlock ) )
						return FullNameStyle.KOREAN;
				}
				// Any other letter counts as Western; keep looking for CJK cues.
				style = FullNameStyle.WESTERN;
			}
		}

		return style;
	}

	/**
	 * @see #guessFullNameStyle(String, String, String)
	 */
	public static int guessCJKNameStyle(String fullName, int i) {
		for (; i < fullName.length(); i += Character.charCount(Character.codePointAt(fullName, i))) {
			int codePoint = Character.codePointAt(fullName, i);
			if (Character.isLetter(codePoint)) {
				UnicodeBlock unicodeBlock = UnicodeBlock.of(codePoint);
				if( NameUtil.isJapanesePhoneticUnicodeBlock( unicodeBlock ) )
					return FullNameStyle.JAPANESE;
				else if( NameUtil.isKoreanUnicodeBlock( unicodeBlock ) )
					return FullNameStyle.KOREAN;
			}
		}
		return FullNameStyle.CJK;
	}

	public static boolean isLatinUnicodeBlock(UnicodeBlock unicodeBlock){
		return unicodeBlock == UnicodeBlock.BASIC_LATIN
					|| unicodeBlock == UnicodeBlock.LATIN_1_SUPPLEMENT
					|| unicodeBlock == UnicodeBlock.LATIN_EXTENDED_A 
					|| unicodeBlock == UnicodeBlock.LATIN_EXTENDED_B 
					|| unicodeBlock == UnicodeBlock.LATIN_EXTENDED_ADDITIONAL;
	}
	public static boolean isCJKUnicodeBlock( Character.UnicodeBlock block ){
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS 
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A 
					|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B 
					|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION 
					|| block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT 
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY 
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS 
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS 
					|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT;
	}
	public static boolean isKoreanUnicodeBlock( Character.UnicodeBlock unicodeBlock ){
		return unicodeBlock == Character.UnicodeBlock.HANGUL_SYLLABLES 
					|| unicodeBlock == Character.UnicodeBlock.HANGUL_JAMO 
					|| unicodeBlock == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO;
	}
	/**
	 * The half- and full-width forms block is included, so full-width Latin letters and half-width
	 * Hangul also count as Japanese.
	 */
	public static boolean isJapanesePhoneticUnicodeBlock( Character.UnicodeBlock unicodeBlock ){
		return unicodeBlock == Character.UnicodeBlock.KATAKANA
				|| unicodeBlock == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS
				|| unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| unicodeBlock == Character.UnicodeBlock.HIRAGANA;
	}

	/**
	 * Joins the given name parts into a full name using the given full name style.
	 * 
	 */
	public static String joinName(String givenNames, String familyNames, String middleName, int fullNameStyle, boolean isNGB) {
		String fullName = "";
		switch (fullNameStyle) {
		case FullNameStyle.CHINESE:
		case FullNameStyle.CJK:
		case FullNameStyle.KOREAN:
			fullName = joinName(givenNames, middleName, familyNames, null, false, false, false);
			break;
		case FullNameStyle.JAPANESE:
			fullName = joinName(givenNames, middleName, familyNames, null, true, false, false);
			break;
		case FullNameStyle.WESTERN:
		case FullNameStyle.UNDEFINED:
		default:
			if (isNGB){
				fullName = joinName(familyNames, middleName, givenNames, null, true, false, true);
			}
			else{
				fullName = joinName(givenNames, familyNames, middleName, null, true, true, true);
			}
			break;
		}
		return fullName;
	}

	/**
	 * Like joinName, except isNGB also reverses Chinese, CJK, Korean and Japanese names to family,
	 * middle, given.
	 */
	public static String joinNameForceOrder(String givenNames, String familyNames, String middleName, int fullNameStyle, boolean isNGB) {
		String fullName = "";
		switch (fullNameStyle) {
		case FullNameStyle.CHINESE:
		case FullNameStyle.CJK:
		case FullNameStyle.KOREAN:
			fullName = isNGB ? joinName(familyNames, middleName, givenNames, null, false, false, false) : joinName(givenNames, middleName, familyNames, null, false, false, false);
			break;
		case FullNameStyle.JAPANESE:
			fullName = isNGB ? joinName(familyNames, middleName, givenNames, null, true, false, false) : joinName(givenNames, middleName, familyNames, null, true, false, false);
			break;
		case FullNameStyle.WESTERN:
		case FullNameStyle.UNDEFINED:
		default:
			if (isNGB){
				fullName = joinName(familyNames, middleName, givenNames, null, true, false, true);
			}
			else{
				fullName = joinName(givenNames, familyNames, middleName, null, true, true, true);
			}
			break;
		}
		return fullName;
	}

	/**
	 * Joins up to three name parts into a single full name string using the given spacing.
	 *
	 * @param part1 The first part of the name (like title or family names).
	 * @param part2 The second part of the name (like middle names or given names).
	 * @param part3 The third part of the name (like given names or suffix).
	 * @param suffix Not used.
	 * @param appendSpace Whether to append space between name components.
	 * @param insertCommaBeforePart1 Whether the first name part should be followed by a comma.
	 * @param insertCommaAfterPart3 Not used.
	 */
	private static String joinName(String part1, String part2, String part3, String suffix, boolean appendSpace, boolean insertCommaBeforePart1, boolean insertCommaAfterPart3) {
		String name = null;

		// Each flag is true when its part has text.
		boolean isN1Empty = !TextUtils.isEmpty(part1);
		boolean isN2Empty = !TextUtils.isEmpty(part2);
		boolean isN3Empty = !TextUtils.isEmpty(part3);

		boolean nameWithoutSuffix = true;
		// A single non-empty part is returned as is, with no separators, and all parts empty
		// yields null.
		if (isN1Empty) {
			name = part1;
		}
		if (isN2Empty) {
			if (name == null) {
				name = part2;
			} else {
				// A second non-empty part forces the builder path below.
				nameWithoutSuffix = false;
			}
		}
		if (isN3Empty) {
			if (name == null) {
				name = part3;
			} else {
				nameWithoutSuffix = false;
			}
		}

		if (!nameWithoutSuffix) {
			StringBuilder stringBuilder = new StringBuilder();

			if (isN1Empty) {
				stringBuilder.append(part1);
			}

			if (isN2Empty) {
				if (isN1Empty) {
					// The comma goes only between part1 and part2, and only when both exist.
					// Example: ("Lee", "Ann", null) with comma and space gives "Lee, Ann".
					if (insertCommaBeforePart1) {
						stringBuilder.append(',');
					}
					if (appendSpace) {
						stringBuilder.append(' ');
					}
				}
				stringBuilder.append(part2);
			}

			if (isN3Empty) {
				// Adds a space before part3 whenever an earlier part was written.
				if ((isN1Empty || isN2Empty) && appendSpace) {
					stringBuilder.append(' ');
				}
				stringBuilder.append(part3);
			}

			name = stringBuilder.toString();
		}

		return name;
	}

	/**
	 * This is a reference structure for full name styles of various cultures.
	 */
	public static class FullNameStyle {
		/**
		 * No specific style. The full name will be joined depending on the current system locale.
		 */
		public static final int UNDEFINED = 0;
		/**
		 * Used in Western countries (US, UK, France etc) where the full name consists of first name
		 * given names, middle name and last name (last names are family names). Titles are put in front,
		 * suffixs are in the back of the full name.
		 */
		public static final int WESTERN = 1;
		/**
		 * Used in Asian countries (excluding Japan and Korea) where the full name consists of last names
		 * and first name. Titles are put in front, suffixs usually don't exist as they are not needed in this
		 * format.
		 */
		public static final int CJK = 2;
		/**
		 * Used in China where the full name consists of last names and first name.
		 * Titles are put in front, suffixs usually don't exist as they are not needed in this format.
		 */
		public static final int CHINESE = 3;
		/**
		 * Used in Japan where the full name consists of last names and first name. Middle names are not
		 * used. Usually there is no space between the various names.
		 */
		public static final int JAPANESE = 4;
		/**
		 * Used in South Korea where the full name consists of last names and first name. Middle names are not
		 * used.
		 */
		public static final int KOREAN = 5;	
	}
}
