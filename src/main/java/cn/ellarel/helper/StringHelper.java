package cn.ellarel.helper;

/**
 * Helpers for parsing server replies and comma-separated number lists typed by the user.
 */
public class StringHelper {

	/**
	 * @param s
	 *            原始字符串
	 * @param tagName
	 *            标签名
	 * @return 标签中内容
	 */
	public static String getFromTag(String s, String tagName) {
		// 如果原始字符串为空或者标签名为空
		if (s == null || tagName == null)
			return "";
		String startTag = "<" + tagName + ">";
		String endTag = "</" + tagName + ">";
		// Uses the first start tag and the first end tag after it. For example, "<a> x </a>" gives
		// "x".
		int startindex = s.indexOf(startTag);
		int endindex;
		if (startindex == -1)
			return "";

		// The end tag is searched from the start tag on, so an end tag placed before the start tag
		// is passed over.
		endindex = s.indexOf(endTag, startindex);
		if (endindex == -1)
			return "";
		startindex += startTag.length();
		return s.substring(startindex, endindex).trim();
	}

	/**
	 * @param response
	 *            orzsms:开头的服务器返回值
	 * @return 错误代码
	 */
	public static String getPureResponse(String response) {
		if (response == null) {
			return "";
		}

		int i = response.indexOf("orzsms:");
		if (i == -1) {
			return "";
		}
		// 7 is the length of "orzsms:". For example, "ok orzsms:38" gives "38".
		return response.substring(i + 7, response.length());
	}

	/**
	 * 此方法用于筛选"用逗号隔开的多个号码和提示语"
	 * 当用户输入了中文名称,会返回空字符串,使用时请注意
	 * 
	 * @param numbers
	 *            获得字符串中数字(待重新整理)
	 * @return 字符串中数字
	 */
	public static String[] getNumbers(String numbers) {
		String parts[];
		String digits;
		char c;

		// 如果当前为空
		if (numbers == null || numbers.trim().equals("")) {
			parts = new String[0];
			return parts;
		}

		// 去掉+86
		parts = numbers.trim().replaceAll("\\+86", "").split(",");

		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			digits = "";

			// Scans from the right and keeps only digits until a "(" is met. For example, "Tom(138
			// 0000)" gives "1380000". A name with no digits gives "".
			for (int j = part.length() - 1; j >= 0; j--) {
				c = part.charAt(j);
				if (c >= '0' && c <= '9') {
					digits = c + digits;
				}

				// 遇见"("则退出
				if (c == '(') {
					break;
				}
			}

			parts[i] = digits;
		}

		return parts;
	}

	/**
	 * 此方法用于筛选"用逗号隔开的多个号码和提示语",返回逗号连接的非空号码
	 * 
	 * @param numbers
	 *            获得字符串中合法号码
	 * @return 字符串中合法号码
	 */
	public static String getPureNumber(String numbers) {
		// 如果当前为空
		if (numbers == null) {
			return "";
		}
		// Drops empty entries and rejoins the rest with commas. For example, "a,12,,34" gives
		// "12,34". If nothing is left, the result is "".
		String numberArr[] = getNumbers(numbers);
		if (numberArr == null) {
			return "";
		}

		// 找到第一个非空号码
		int i = 0;
		String pureNumbers;
		for (; i < numberArr.length; i++) {
			if (numberArr[i] == null || numberArr[i].equals("")) {
				continue;
			}
			break;
		}

		if (i == numberArr.length) {
			return "";
		}

		pureNumbers = numberArr[i];
		for (i += 1; i < numberArr.length; i++) {
			// 过滤中文及错误号码
			if (numberArr[i] == null || numberArr[i].equals("")) {
				continue;
			}
			pureNumbers += "," + numberArr[i];
		}
		return pureNumbers;
	}

	/**
	 * @param numbers
	 *            去掉状态
	 * @return 去掉状态之后字符串
	 */
	public static String removePersonStatus(String numbers) {
		// Input shorter than 2 characters gives "", even if it holds no status marker.
		if (numbers != null && numbers.length() >= 2) {
			return numbers.replace(SettingHelper.STATUS_NO, "").replace(SettingHelper.STATUS_UNKNOWN, "").replace(SettingHelper.STATUS_YES, "");
		} else {
			return "";
		}
	}

	/**
	 * @param number
	 *            去掉号码里的+86和开头的12520
	 * @return 处理后的号码
	 */
	public static String removeUselessNumber(String number) {
		String returnString;
		if (number == null || number.length() < 2) {
			return "";
		}

		returnString = number.replace("+86", "");

		// Only one leading "12520" is removed, and only after "+86" is gone. For example,
		// "+8612520138" gives "138".
		if (returnString.startsWith("12520")) {
			returnString = returnString.substring(5);
		}

		return returnString;
	}

	/**
	 * 去掉逗号隔开的最后一个号码
	 * 
	 * @param numbers
	 *            逗号隔开的号码串
	 * @return 去掉最后一个号码之后的字符串,保留末尾逗号
	 */
	public static String removeLastNumber(String numbers) {
		// For example, "1,2,3" and "1,2,3," both give "1,2,". Input with a single entry gives "".
		if (numbers != null && numbers.length() >= 2) {
		} else {
			return "";
		}
		String temp = numbers.trim();

		if (temp.endsWith(",")) {
			temp = temp.substring(0, temp.length() - 1);
		}

		int lastindex = temp.lastIndexOf(",");

		if (lastindex == -1) {
			return "";
		}

		// The index is found in the trimmed copy, so the trimmed copy is cut.
		return temp.substring(0, lastindex + 1);
	}

	/**
	 * @param numbers
	 *            逗号隔开的号码串,去掉最后一个逗号之后的字符
	 * @return numbers
	 */
	public static String removeLastChars(String numbers) {
		if (numbers == null || numbers.length() < 2) {
			return "";
		}
		String temp = numbers.trim();

		// Text ending in a comma is returned unchanged. Otherwise the text after the last comma is
		// dropped. For example, "1,2,ab" gives "1,2,".
		if (temp.endsWith(",")) {
			return numbers;
		} else {
			int lastindex = temp.lastIndexOf(",");

			if (lastindex == -1) {
				return "";
			}

			return temp.substring(0, lastindex + 1);
		}
	}

	/**
	 * @param numbers
	 *            逗号隔开的号码串,获得最后一段字符串
	 * @return 最后一个逗号之后的字符串
	 */
	public static String getLastNumber(String numbers) {
		if (numbers == null) {
			return "";
		}
		int lastIndex = numbers.lastIndexOf(",");
		// With no comma, the input is returned untrimmed. Otherwise the part after the last comma
		// is trimmed.
		if (lastIndex == -1) {
			return numbers;
		}
		return numbers.substring(lastIndex + 1, numbers.length()).trim();
	}

	/**
	 * @param shortString
	 *            source字符串中是否按顺序包含shortString的各个字符
	 * @return boolean
	 */
	public static boolean containChars(String source, String shortString) {
		if (source == null || shortString == null
				|| shortString.trim().equals("")) {
			return false;
		}

		// Checks for an in-order subsequence over the default-charset bytes, lowercased. For
		// example, "hello" contains "hlo". Multi-byte characters are matched byte by byte.
		byte[] c1 = source.toLowerCase().getBytes();
		byte[] c2 = shortString.toLowerCase().getBytes();

		int len1 = c1.length;
		int len2 = c2.length;

		int j = 0;
		for (int k = 0; k < len1; k++) {
			if (c1[k] == c2[j]) {
				if (++j >= len2) {
					return true;
				}
			}
		}
		return false;
	}

	public static void main(String args[]) {
	}
}
