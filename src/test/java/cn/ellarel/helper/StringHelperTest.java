/*
 * Plain unit tests of StringHelper's text functions, run without Robolectric: receiver text,
 * comma-cutting, spelling matches and server replies.
 */
package cn.ellarel.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringHelperTest {

	@Test
	public void receiverTextGivesItsNumbers() {
		// Each comma-separated receiver gives its number. Spaces are dropped, the +86 prefix is
		// removed, and a name with no number gives "".
		assertArrayEquals(new String[] { "1380000", "13900000009", "" },
				StringHelper.getNumbers("张三(138 0000),+8613900000009,李四"));
		// getPureNumber skips receivers without a number and the empty part between ",,", joining
		// the rest with commas.
		assertEquals("1380000,13900000009", StringHelper.getPureNumber("李四,张三(138 0000),,+8613900000009"));
		assertEquals("", StringHelper.getPureNumber("李四,"));
		assertEquals(0, StringHelper.getNumbers(" ").length);
		// "+8612520138" gives "138".
		assertEquals("138", StringHelper.removeUselessNumber("+8612520138"));
		assertEquals("张三(138)", StringHelper.removePersonStatus(SettingHelper.STATUS_YES + "张三(138)"));
	}

	@Test
	public void receiverTextIsCutAtCommas() {
		// removeLastNumber drops the part after the last comma, or the last part when text ends
		// with a comma. Leading spaces are trimmed, and a single receiver leaves "".
		assertEquals("1,2,", StringHelper.removeLastNumber("1,2,3,"));
		assertEquals("1,2,", StringHelper.removeLastNumber(" 1,2,3"));
		assertEquals("", StringHelper.removeLastNumber("123,"));
		// removeLastChars keeps text up to and including the last comma, or "" if there is none.
		assertEquals("1,2,", StringHelper.removeLastChars(" 1,2,ab"));
		assertEquals("1,2,", StringHelper.removeLastChars("1,2,"));
		assertEquals("", StringHelper.removeLastChars("ab"));
		// getLastNumber gives the trimmed text after the last comma; with no comma the text is
		// returned untrimmed.
		assertEquals("ab", StringHelper.getLastNumber("1, ab "));
		assertEquals(" ab", StringHelper.getLastNumber(" ab"));
	}

	@Test
	public void spellingMatchesLettersInOrder() {
		// Letters must appear in order but not side by side, and case is ignored: "ZS" matches but
		// "sz" does not.
		assertTrue(StringHelper.containChars("zhangsan", "ZS"));
		assertFalse(StringHelper.containChars("zhangsan", "sz"));
		assertFalse(StringHelper.containChars("zhangsan", " "));
	}

	@Test
	public void serverRepliesAreRead() {
		// getFromTag trims the tag's content and gives "" when the closing tag is missing;
		// getPureResponse gives the text after "orzsms:", or "" without it.
		assertEquals("x", StringHelper.getFromTag("<api> x </api>", "api"));
		assertEquals("", StringHelper.getFromTag("<api> x", "api"));
		assertEquals("0,8", StringHelper.getPureResponse("ok orzsms:0,8"));
		assertEquals("", StringHelper.getPureResponse("busy"));
	}
}
