package cn.ellarel.helper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * Spells Chinese names in lowercase toneless pinyin, e.g. "张三" gives "zhangsan"; other characters
 * are kept as they are. Used as a single shared instance.
 */
public class ChineseHelper {
	private static ChineseHelper instance = null;
	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private ChineseHelper() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 吕 is spelt "lv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build their own instance.
	 */
	public static synchronized ChineseHelper getInstance() {
		if (instance == null)
			instance = new ChineseHelper();
		return instance;
	}

	// A null name gives "", since initAllContacts spells a name before it skips null names.
	public String getSpelling(String name) {
		if (name == null) {
			return "";
		}
		StringBuilder spelling = new StringBuilder();
		for (char c : name.toCharArray()) {
			String[] pinyins = null;
			// A character pinyin4j cannot spell, or one that makes it throw, is appended
			// unchanged.
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
			}
			// The first reading of a character with several is taken.
			spelling.append(pinyins == null || pinyins.length == 0 ? String.valueOf(c) : pinyins[0]);
		}
		return spelling.toString();
	}
}
