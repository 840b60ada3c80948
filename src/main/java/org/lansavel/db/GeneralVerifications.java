/*
 * Static helpers for a dialing app. The class initializer picks the pause encoding from the
 * Android build. buildDTMFs then turns a pattern, card code, PIN and number into a percent-encoded
 * dial string, adding pauses through getExtraPauses and double-tone tokens through
 * insertDoubleToneToken. Other helpers match a number against the CA and CB location code tables
 * or a fixed code table, XOR-encode and decode digit strings with KeyEncryption key pairs, and
 * checksum an access list. A trial count is worked out from a decoded generation date, and its
 * expiry is recorded in StorageHandler's configuration table.
 */
package org.lansavel.db;

import android.content.Context;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.lansavel.util.MmxLog;

public class GeneralVerifications {
	/**
	 * Percent-encoded '*' and '#', used by buildDTMFs in place of the raw characters.
	 */
	public static final String ENCODE_STAR = "%2A";
	public static final String ENCODE_POUND = "%23";
	/**
	 * Set once by the static initializer below: either "p" or the percent-encoded comma.
	 */
	public static String ENCODE_PAUSE;

	/**
	 * Positions in the two-element array returned by getAppRegStatus.
	 */
	public static final int IDX_APP_ACTIVATION_STATE = 0;
	public static final int IDX_TRIAL_DAYS_LEFT = 1;

	/**
	 * Codes stored at IDX_APP_ACTIVATION_STATE.
	 */
	public static final int REG_APP_NOT_ACTIVATED = 1;
	public static final int REG_APP_ACTIVATED_OK = 2;
	public static final int REG_APP_ACTIVATED_ERR = 3;
	public static final int REG_APP_NO_MORE_CALLS = 4;
	public static final int REG_APP_FAILURE = 5;

	/**
	 * Lower-cased once so that the htc check is case-insensitive.
	 */
	private final static String model = Build.MODEL.toLowerCase();
	static {
		int i = 0;
		String fVersion = Build.VERSION.RELEASE;
		final String htc = "htc";

		// Stops at the first character that is neither a digit nor a dot. For example, "1.5r3"
		// stops at i = 3 and becomes "1.5", while "2.3.4" keeps its full length.
		for (i = 0; i < fVersion.length(); i++) {
			if (fVersion.charAt(i) != '.' && !Character.isDigit(fVersion.charAt(i)))
				break;
		}

		System.out.println("Build.VERSION.RELEASE:" + Build.VERSION.RELEASE);
		System.out.println("Build.BOARD:" + Build.BOARD);
		System.out.println("Build.BRAND:" + Build.BRAND);
		System.out.println("Build.DEVICE:" + Build.DEVICE);
		System.out.println("Build.FINGERPRINT:" + Build.FINGERPRINT);
		System.out.println("Build.HOST:" + Build.HOST);
		System.out.println("Build.ID:" + Build.ID);
		System.out.println("Build.MODEL:" + Build.MODEL);
		System.out.println("Build.PRODUCT:" + Build.PRODUCT);
		System.out.println("Build.TYPE:" + Build.TYPE);
		System.out.println("Build.USER:" + Build.USER);

		fVersion = fVersion.substring(0, i);

		MmxLog.d("GeneralVerifications: enclosing_method: fVersion:[" + fVersion + "], model:[" + model + "]");

		final String product = Build.PRODUCT.toLowerCase();
		// The match is exact, so only a "1.5" release whose model or product contains htc gets
		// "p"; "1.5.1" does not match.
		if("1.5".equals(fVersion) && (model.contains(htc) || product.contains(htc))) {
			ENCODE_PAUSE = "p";
		}
		else {
			ENCODE_PAUSE = "%2C";
		}
	}

	private final static String[] CA_VALUES = { "403","780","204","250","709","289","416","519","613","647","705","807","905","306","604","778","506","902","418","450","514","819","867" };
	private final static String[] CB_VALUES = { "242","246","264","268","284","345","441","473","649","664","670","671","758","767","784","809","829","868","869","876" };

	/**
	 * This function is used to tests if a country code prefix is part of a special case of a composite code of two. 
	 * specifically it is used to handle canada (CA) and carribean (CB) cases.
	 */
	public static String testSpecialCatchRule(String catchPrfx,String aNum,String[] caughtPrfx) {
		String preStr = "";
		String postStr = "";
		String anchor;

		// find CA or CB and anchor along it

		if (catchPrfx.indexOf("CA") != -1) {
			anchor = "CA";
		} else if (catchPrfx.indexOf("CB") != -1) {
			anchor = "CB";
		} else {
			return "";
		}

		// Splits catchPrfx around the two-letter anchor. For example, "0CA5" gives preStr "0" and
		// postStr "5", and a bare "CA" leaves both empty.
		if (!catchPrfx.equals(anchor)) {
			// get the rest of the string
			int j = catchPrfx.length();
			// With a leading anchor, everything after its two letters becomes postStr.
			if (catchPrfx.startsWith(anchor)) {
				for (int t = 2; t < j; t++)
					postStr += catchPrfx.charAt(t);
			} else {
				int t = catchPrfx.indexOf(anchor);

				for (int i = 0; (i < j) && (i < t); i++) {
					preStr += catchPrfx.charAt(i);
				}

				t += 2;

				for (int i = t; i < j; i++) {
					postStr += catchPrfx.charAt(i);
				}
			}
		}

		// compare pre with CA location codes
		String tmpArr = "";
		int t = 0;
		boolean isFound = false;

		// Tries each code wrapped in preStr and postStr. The first one that prefixes aNum wins:
		// its full prefix goes into caughtPrfx[0], which must have room for one element, and the
		// bare code is kept for return. For example, "CA" with aNum "4165551234" matches "416".
		for (t = 0; t < CA_VALUES.length; t++) {
			tmpArr = preStr;
			tmpArr += CA_VALUES[t];
			tmpArr += postStr;

			if (aNum.startsWith(tmpArr)) {
				caughtPrfx[0] = tmpArr;
				tmpArr = CA_VALUES[t];
				isFound = true;
				break;
			}
		}

		// The CB table is searched only when catchPrfx has CB and no CA, because a pattern
		// containing CA never falls through to it.
		if (isFound == false && catchPrfx.indexOf("CA") != -1) {
			tmpArr = "";
		} 
		else if (isFound == false) {
			// compare pre with CB location codes
			for (t = 0; t < CB_VALUES.length; t++) {
				tmpArr = preStr;
				tmpArr += CB_VALUES[t];
				tmpArr += postStr;

				if (aNum.startsWith(tmpArr)) {
					caughtPrfx[0] = tmpArr;
					tmpArr = CB_VALUES[t];
					isFound = true;
					break;
				}
			}
		}

		// With no match, the result is "" and caughtPrfx is left untouched.
		if (isFound) {
			return tmpArr;
		} else 
			return "";
	}

	/**
	 * Extract access call location code
	 */
	public static String getLocationCodePrfx(int aLocationCodeInt) {
		String countryCodePrfx = "";
		
		// Pairs of {input code, prefix}.
		int[][] codesArr = { { 204, 31 }, { 206, 32 }, { 208, 33 }, { 214, 34 },
				             { 216, 36 }, { 219, 385 }, { 228, 41 }, { 230, 420 },
				             { 232, 43 }, { 234, 44 }, { 235, 44 }, { 238, 45 }, 
				             { 240, 46 }, { 242, 47 }, { 244, 358 }, { 247, 371 }, 
				             { 248, 372 }, { 257, 375 }, { 260, 48 }, { 262, 49 },
				             { 272, 353 }, { 274, 354 }, { 280, 357 }, { 282, 995 }, 
				             { 283, 374 }, { 302, 1 }, { 310, 1 }, { 311, 1 },	
				             { 312, 1 }, { 313, 1 }, { 314, 1 }, { 315, 1 }, 
				             { 316, 1 }, { 334, 52 }, { 401, 7 }, { 413, 94 },
				             { 424, 971 }, { 425, 972 }, { 434, 971 }, { 440, 81 }, 
				             { 441, 81 }, { 450, 82 }, { 454, 852 }, { 551, 692 }, 
				             { 455, 853 }, { 466, 886 }, { 470, 880 }, { 502, 60 },
				             { 505, 61 }, { 520, 66 }, { 525, 65 }, { 528, 673 },
				             { 530, 64 }, { 542, 679 }, { 602, 20 }, { 604, 212 },
				             { 607, 220 }, { 608, 221 }, { 620, 233 }, { 372, 509 }, 
				             { 639, 254 }, { 655, 27 }, { 702, 501 }, { 704, 502 }, 
				             { 708, 504 }, { 710, 505 }, { 712, 506 }, { 716, 51 }, 
				             { 722, 54 }, { 724, 55 }, { 734, 58 }, { 736, 591 }, 
				             { 740, 593 }, { 744, 595 }, { 748, 598 }, { 973, 426 }, { 666, 100 } };

		int i;
		// A linear scan whose first match ends the loop through the finally break. For example,
		// 262 gives "49", and a code not in the table gives "".
		for (i = 0; i < codesArr.length; i++)
			if (codesArr[i][0] == aLocationCodeInt) {
				try {
					countryCodePrfx = Integer.toString(codesArr[i][1]);
				} catch (Exception e) {
				} finally {
					break;
				}
			}

		return countryCodePrfx;
	}

	/**
	 * Always returns -1.
	 */ 
	public static int getActivationRequestStatus() {
		final int TEST_LIMIT = -1;

		return TEST_LIMIT;
	}

	/**
	 * This algorithm clearly builds the dialing sequence with all entities of
	 * the user and then escapes all illegal characters. During the building, it
	 * also handles pauses among other issues
	 */
	public static String buildDTMFs(String number, final String pattern, int pauesAdd, 
			                        final ConfigInterface config,int phoneType) {
		String destStr = "";
		// Local copies, so the double-tone token never changes the values held by config.
		String cardCode = config.getCardCodenNumber();
		String cardPin = config.getCardPinNumber();

		int length = pattern.length();

		final String token = config.getDoubleToneToken();

		// Reads the pattern one character at a time. C adds the card code, B the PIN, D the number
		// and P pauses; '#' and '*' are encoded, and any other character is copied as is.
		for (int i = 0; i < length; i++) {
			final char charac = pattern.charAt(i);

			switch (charac) {
				case 'C':
				case 'c':
					// A null or empty card code adds nothing, not even its pauses.
					if (cardCode != null && cardCode.length() > 0) {
						if (token.length() > 0) {
							cardCode = insertDoubleToneToken(token, cardCode);
						}

						// Phone type 1 gets no leading pauses before an entity. Other types get
						// two before C and B, and one before D.
						if (phoneType != 1){
							destStr += ENCODE_PAUSE + ENCODE_PAUSE;
						}
						
						destStr += cardCode;
					}

					break;
				case 'B':
				case 'b':
					if (cardPin != null && cardPin.length() > 0) {
						if (token.length() > 0) {
							cardPin = insertDoubleToneToken(token, cardPin);
						}

						if (phoneType != 1){
							destStr += ENCODE_PAUSE + ENCODE_PAUSE;
						}
						
						destStr += cardPin;
					}
					
					break;
				case 'D':
				case 'd':
					if (token.length() > 0) {
						number = insertDoubleToneToken(token, number);
					}
					
					if (phoneType != 1){
						destStr += ENCODE_PAUSE;
					}
					
					// getExtraPauses adds five more pauses when the pattern has a B and the brand
					// contains blur.
					destStr += getExtraPauses(pattern) + number; 
					break;
				case 'P':
				case 'p':
					// One pause plus pauesAdd more; for example, pauesAdd 2 writes three.
					destStr += ENCODE_PAUSE;
					for(int j = 0; j < pauesAdd; j++)
						destStr += ENCODE_PAUSE;
					break;
				case '#':
					destStr += ENCODE_POUND;
					// A '#' that is not the last pattern character is followed by two pauses,
					// except on phone type 1.
					if(i < length -1 && phoneType != 1)
						destStr += ENCODE_PAUSE + ENCODE_PAUSE;
					
					break;
	            case '*':
	            	destStr += ENCODE_STAR;
	                break;
				default:
					destStr += pattern.charAt(i);
			}
		}

		// Every non-empty result starts with pauses (one for phone type 1, two otherwise) unless
		// it already begins with one.
		if (!destStr.equals("") && !destStr.startsWith(ENCODE_PAUSE)) {
			if(phoneType == 1){
				destStr = ENCODE_PAUSE + destStr;
			}
			else{
				destStr = ENCODE_PAUSE + ENCODE_PAUSE + destStr;
			}
		}
		
		// A raw '#' can only come from the card code, PIN or number, because pattern '#' is
		// encoded. Either way, a trailing pound gets one closing pause.
		if (destStr.endsWith("#"))
			destStr += ENCODE_PAUSE;
		
		if (destStr.endsWith(ENCODE_POUND))
			destStr += ENCODE_PAUSE;
			
		return destStr;
	}

	public static boolean verifyBinary(String accessNum,String serverDomain, String binary) {
		return true;
	}

	/**
	 * Left-pads the string with zeros up to the given length.
	 */
	public static String getZeroPaddedStr(String str, int len) {
		// Strings already at or over len come back unchanged; ("42", 5) gives "00042".
		while (str.length() < len) {
			str = "0" + str;
		}

		return str;
	}

	/**
	 * decrypt a key encrypted.
	 */
	private static String decryptCode1(String aCode) {
		// Expected layout: nine digits, a key-index digit at position 9, a character at position
		// 10 that is skipped, then the second number.
		if (aCode.length() < 11)
			return "";

		Character tmpChr = new Character(aCode.charAt(9));
		// A non-digit at position 9 throws NumberFormatException out of this method.
		int keyIndex = Integer.parseInt(tmpChr.toString());

		tmpChr = new Character(aCode.charAt(10));

		try {
			String tmpStr = aCode.substring(0, 9);

			long imei1 = Long.parseLong(tmpStr);

			long imei2 = Long.parseLong(aCode.substring(11));

			// Both halves are XORed with the key pair that the index selects.
			imei1 ^= KeyEncryption.keysArray[keyIndex][0];
			imei2 ^= KeyEncryption.keysArray[keyIndex][1];

			String im1 = Long.toString(imei1);
			String im2 = Long.toString(imei2);

			// Padded to 8 and 7 digits, so a decoded result has at least 15 characters.
			im1 = getZeroPaddedStr(im1, 8);
			im2 = getZeroPaddedStr(im2, 7);
			return im1 + im2;
		} catch (IndexOutOfBoundsException e) {
		}

		// Reached when keyIndex is outside keysArray, an error the catch turns into "".
		return "";
	}

	/**
	 * Extracts the application generation date (ddMMyyyy) from the encrypted code.
	 */

	public static String getApplicationGenerationDate(String aEncryptedDate) {
		String date = decryptCode1(aEncryptedDate);
		String res = "";
		// Needs 14 or more decoded characters. ddMMyyyy is then assembled from positions 13, 1, 7,
		// 9, 0, 11, 5 and 4, in that order.
		if (date.length() < 14)
			return res;

		res += date.charAt(13);
		res += date.charAt(1);
		res += date.charAt(7);
		res += date.charAt(9);
		res += date.charAt(0);
		res += date.charAt(11);
		res += date.charAt(5);
		res += date.charAt(4);

		return res;
	}

	public static int[] getAppRegStatus(String nowDate, String xmlDate, int trial) {
		// Any input that is not two 8-character dates yields NO_MORE_CALLS with 0 days.
		if (nowDate.length() != 8 || xmlDate.length() != 8) {
			int[] res = new int[2];
			res[IDX_APP_ACTIVATION_STATE] = REG_APP_NO_MORE_CALLS;
			return res;
		}

		int[] res = new int[2];
		
		int nowDay, nowMon, // now date
		    nowYear, xmlDay, // application start date
		    xmlMon, xmlYear;

		// Non-numeric date parts yield REG_APP_FAILURE.
		try {
			nowDay = Integer.parseInt(nowDate.substring(0, 2));
			nowMon = Integer.parseInt(nowDate.substring(2, 4));
			nowYear = Integer.parseInt(nowDate.substring(4));

			xmlDay = Integer.parseInt(xmlDate.substring(0, 2));
			xmlMon = Integer.parseInt(xmlDate.substring(2, 4));
			xmlYear = Integer.parseInt(xmlDate.substring(4));
		} catch (Exception e) {
			res[IDX_APP_ACTIVATION_STATE] = REG_APP_FAILURE;
			return res;
		}

		Calendar nowCalender = Calendar.getInstance();

		Calendar xmlCalender = Calendar.getInstance();

		// Both calendars start from the current time and are set to hour 10 on their dates, so
		// they differ by close to a whole number of days.
		nowCalender.set(Calendar.YEAR, nowYear);
		nowCalender.set(Calendar.MONTH, nowMon - 1);
		nowCalender.set(Calendar.DAY_OF_MONTH, nowDay);
		nowCalender.set(Calendar.HOUR_OF_DAY, 10);

		xmlCalender.set(Calendar.YEAR, xmlYear);
		xmlCalender.set(Calendar.MONTH, xmlMon - 1);
		xmlCalender.set(Calendar.DAY_OF_MONTH, xmlDay);
		xmlCalender.set(Calendar.HOUR_OF_DAY, 10);

		long nowDate1 = nowCalender.getTimeInMillis();
		long xmlDate1 = xmlCalender.getTimeInMillis();

		long oneDay = 24 * 3600 * 1000;
		// One day plus 7200 ms; tmpCalendar lies just over a day before the generation date.
		long oneDayvar = oneDay + 7200;
		long dayDiff = (nowDate1 - xmlDate1) / oneDay;

		Calendar tmpCalendar = Calendar.getInstance();
		tmpCalendar.setTimeInMillis(xmlDate1 - oneDayvar);

		long daysBetween = 0;
		Date updatedDate = new Date(xmlCalender.getTime().getTime());

		while (xmlCalender.before(nowCalender) && daysBetween < 0) {
			daysBetween += 1;
			updatedDate.setTime(updatedDate.getTime() + oneDay);
			xmlCalender.setTime(updatedDate);
		}

		long ret = trial - daysBetween;

		// Reports NOT_ACTIVATED with the count only when the count is positive and now is not
		// before tmpCalendar; anything else gives NO_MORE_CALLS with 0 days.
		if (ret > 0 && !nowCalender.before(tmpCalendar)) {
			int[] res1 = new int[2];
			res1[IDX_APP_ACTIVATION_STATE] = REG_APP_NOT_ACTIVATED;
			res1[IDX_TRIAL_DAYS_LEFT] = (int)ret;
			return res1;
		}

		int[] res1 = new int[2];
		
		res1[IDX_APP_ACTIVATION_STATE] = REG_APP_NO_MORE_CALLS;
		return res1;
	}

	public static int getTrialRemaingDays(String encryptedTRialPeriod, final Context context) {
		Date now = new Date();
		// Today in the same ddMMyyyy form as the decoded generation date.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");

		String nowDate = sdf.format(now).toString();

		String xmlDate = getApplicationGenerationDate(encryptedTRialPeriod);

		int resArr[] = getAppRegStatus(nowDate, xmlDate, 0);
		
		StorageHandler db = StorageHandler.getInstance();
		
		String trialExpired = db.getField("configuration", "TrialExpired");
		
		// On first use, stores "0" so that the flag row exists.
		if(trialExpired == null) {
			trialExpired = "0";
			db.updateField("configuration", "TrialExpired",
					trialExpired, true);
		}
		
		// Zero or fewer days stores "1". Once "1" is stored, a later positive count is forced back
		// to 0, so expiry persists across calls.
		if(resArr[IDX_TRIAL_DAYS_LEFT] <= 0) {
			trialExpired = "1";
			db.updateField("configuration",
						   "TrialExpired", trialExpired, true);
		}
		else if(trialExpired.equals("1") ) {
			resArr[IDX_TRIAL_DAYS_LEFT] = 0;
		}
		
		MmxLog.d("GeneralVerifications: getTrialRemaingDays: days remaining: " + resArr[IDX_TRIAL_DAYS_LEFT]);
		MmxLog.d("GeneralVerifications: getTrialRemaingDays: trial expired: " + trialExpired);
		
		return resArr[IDX_TRIAL_DAYS_LEFT];
	}

	/**
	 * This function inserts a token (single char or string) between double
	 * tones in the DTMF sequence.
	 */
	public static String insertDoubleToneToken(String token, String dtmfSequence) {
		String newDtmfSequence = new String();

		// charAt(0) throws on an empty sequence, so the input must have at least one character.
		newDtmfSequence += dtmfSequence.charAt(0);

		for (int i = 1; i < dtmfSequence.length(); i++) {
			// The token goes between equal neighbours. For example, token "," on "1223" gives
			// "12,23", and "x" on "111" gives "1x1x1".
			if (dtmfSequence.charAt(i) == dtmfSequence.charAt(i - 1)) {
				newDtmfSequence = newDtmfSequence.concat(token);
			}

			newDtmfSequence += dtmfSequence.charAt(i);
		}

		return newDtmfSequence;
	}

	/**
	 * This function sums the character codes of the access string (skipping
	 * '+') and checks the sum vs. the packed value as a checksum.
	 */
	public static boolean testCheckSum(String accessList, String binaryStr) {
		long sum = 0;
		long binaryLong;

		try {
			binaryLong = Long.parseLong(binaryStr);
		} catch (Exception e) {
			return false;
		}

		// Sums the character codes, skipping '+'; "+12" gives 49 + 50 = 99.
		for (int i = 0; i < accessList.length(); i++) {
			String tmpStr = accessList.substring(i, i + 1);

			try {
				if (tmpStr.equals("+"))
					continue;

				if (tmpStr.length() > 0)
					sum += tmpStr.charAt(0);
			} catch (Exception e) {
				return false;
			}
		}

		// The parsed value is XORed with a fixed constant before it is compared with the sum. A
		// non-numeric binaryStr has already returned false.
		binaryLong ^= 0x4683707L;

		if (binaryLong == sum)
			return true;

		return false;
	}

	/**
	 * encrypts a number with a short key chosen from the clock; the key index
	 * is placed between the two encrypted parts
	 */
	public static String encryptNumber(String numberToEncrypt) {
		// Needs at least five characters, because substring throws otherwise; parseLong throws on
		// non-digits.
		String part1 = numberToEncrypt.substring(0, 5);
		String part2 = numberToEncrypt.substring(5);

		// The key index comes from the clock, so the same number encodes differently over time.
		// The result is part1 padded to six, then the index in decimal, then part2 padded to six.
		int encryptKey = (int) (System.currentTimeMillis() % KeyEncryption.shortkeysArray.length);

		long encryptPart1 = Long.parseLong(part1) ^ KeyEncryption.shortkeysArray[encryptKey][0];

		long encryptPart2 = Long.parseLong(part2) ^ KeyEncryption.shortkeysArray[encryptKey][1];
		String encryptedNum = encryptKey + "";
		String encryptPart1Str = encryptPart1 + "";
		String encryptPart2Str = encryptPart2 + "";

		encryptPart1Str = getZeroPaddedStr(encryptPart1Str, 6);
		encryptPart2Str = getZeroPaddedStr(encryptPart2Str, 6);

		encryptedNum = encryptPart1Str + encryptedNum + encryptPart2Str;

		return encryptedNum;
	}
	
	/**
	 * returns extra pauses for patterns with a B entity on blur-branded phones
	 **/
	private static String getExtraPauses(String pattern) {
		String extra = "";

		// Five pauses only when the pattern has a 'b' in either case and Build.BRAND contains blur
		// in any case; otherwise "".
		if (pattern.toLowerCase().contains("b")) {
			final String brand = Build.BRAND;
			if (brand.toLowerCase().contains("blur")) {
				for (int i = 0; i < 5; i++) {
					extra += ENCODE_PAUSE;
				}
			}
		}

		return extra;
	}
	
	public static boolean isLocalConfigFileExists(final Context context) {
		// Looks for "demo_config.xml" among the app's private files. The loop does not stop early,
		// but the result is the same.
		final String fileArr[] = context.fileList();
		boolean fileFound = false;
		
		for(int i = 0; i < fileArr.length; i++) {
			if(fileArr[i].equals("demo_config.xml")) {
				fileFound = true;
			}
		}
		MmxLog.d("GeneralVerifications: isLocalConfigFileExists: " + fileFound);
		return fileFound;
	}

}
