/*
 * Checks BaseUtil's static helpers by group: cipher round trip and rejection, query string
 * rewriting, URL and HTML encoding, settings reads, date handling and string utilities.
 * settingsRead needs the settings that BaseUtil reads to be present.
 */
package com.brarator.cpiep.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class BaseUtilTest {

	@Test
	public void cipherRoundTripAndWrongText() throws Exception {
		String sEn = BaseUtil.getEnCode("张三 abc");
		assertTrue(sEn, sEn.matches("[0-9a-f]+"));
		assertEquals("张三 abc", BaseUtil.getDeCode(sEn));
		// Blank input gives an empty string, not ciphertext.
		assertEquals("", BaseUtil.getEnCode(" "));
		// Each of these must throw: non-hex text, odd length, and valid hex missing its first
		// byte.
		for (String sWrong : new String[] { "UTF-8", "abc", sEn.substring(2) }) {
			try {
				BaseUtil.getDeCode(sWrong);
				fail(sWrong);
			} catch (Exception e) {
			}
		}
	}

	@Test
	public void getDeCodeUrlEncryptsSystemParametersAndFiltersOthers() throws Exception {
		// Eight pairs go in and six come out: encrypt and the empty y are dropped, ENCODE and
		// sysId are encrypted, sessionKey and z pass unchanged, and the values of other and x are
		// emptied.
		String[] sParts = BaseUtil.getDeCodeUrl("sessionKey=K&encrypt=1&ENCODE=GBK&sysId=S1&other=a%25b&x=1$&y=&z=ok").split("&");
		assertEquals(6, sParts.length);
		assertEquals("sessionKey=K", sParts[0]);
		assertEquals("GBK", BaseUtil.getDeCode(sParts[1].substring("ENCODE=".length())));
		assertEquals("S1", BaseUtil.getDeCode(sParts[2].substring("sysId=".length())));
		assertEquals("other=", sParts[3]);
		assertEquals("x=", sParts[4]);
		assertEquals("z=ok", sParts[5]);
		assertEquals("", BaseUtil.getDeCodeUrl(null));
	}

	@Test
	public void urlHelpers() throws Exception {
		// sysId and the empty y are dropped, and the rest is URL-encoded as UTF-8 with space
		// written as +.
		assertEquals("other=a+b&name=%E5%BC%A0", BaseUtil.getUrlDeCode("sysId=S1&other=a b&name=张&y="));
		assertEquals("%E5%BC%A0+%E4%B8%89", BaseUtil.UrlEncoder("张 三"));
		assertEquals("张 三", BaseUtil.UrlDecoder("%E5%BC%A0+%E4%B8%89"));
		// Only non-ASCII characters become numeric entities; < stays as it is.
		assertEquals("&#20013;a<", BaseUtil.encode2HtmlUnicode("中a<"));
	}

	@Test
	public void settingsRead() throws Exception {
		assertTrue(BaseUtil.getProxyUrl().startsWith("localhost:"));
		assertTrue(BaseUtil.getSysKey().length() > 0);
		assertTrue(BaseUtil.getValue("pwd").length() > 0);
		assertTrue(BaseUtil.getReadTimeOut() > 0 && BaseUtil.getConnectTimeout() > 0);
	}

	@Test
	public void dateHelpers() throws Exception {
		Date oDate = BaseUtil.strToDate("2026-12-17 10:20:30");
		// Without a pattern, both directions use yyyy-MM-dd HH:mm:ss, so the string survives the
		// round trip.
		assertEquals("2026-12-17 10:20:30", BaseUtil.DateToStr(oDate));
		assertEquals("20261217", BaseUtil.DateToStr(oDate, "yyyyMMdd"));
		assertEquals(oDate, BaseUtil.strToDate("17/12/2026 10:20:30", "dd/MM/yyyy HH:mm:ss"));
		// An unparseable string yields null instead of an exception.
		assertNull(BaseUtil.strToDate("x", "yyyy"));
		assertEquals("2026/12/17", BaseUtil.strToDate1("20261217", "yyyy/MM/dd"));
		assertNull(BaseUtil.strToDate1("abc", "yyyy/MM/dd"));
		assertEquals("星期四", BaseUtil.IntToDay(20261217));
		assertEquals("星期日", BaseUtil.IntToDay(20261220));
		// The expected day is computed from today, so the check holds on any run date; the unknown
		// operator * gives an empty string.
		Calendar oCal = Calendar.getInstance();
		oCal.add(Calendar.DATE, -400);
		assertEquals(BaseUtil.DateToStr(oCal.getTime(), "yyyy-MM-dd"), BaseUtil.dayOperate(400, "-", "yyyy-MM-dd"));
		assertEquals("", BaseUtil.dayOperate(1, "*", "yyyy-MM-dd"));
		assertEquals(BaseUtil.DateToStr(new Date(), "yyyy"), BaseUtil.getCurTimeString("yyyy"));
	}

	@Test
	public void stringHelpers() throws Exception {
		assertEquals("", BaseUtil.transNullToEmpty((String) null));
		assertEquals("a", BaseUtil.transNullToEmpty(" a "));
		assertEquals(2, BaseUtil.count("a,b,c", ','));
		assertEquals(42, BaseUtil.StrToInt("42"));
		assertEquals(0, BaseUtil.StrToInt(" "));
		assertEquals("7", BaseUtil.IntToStr(7));
		assertEquals("a,b", BaseUtil.RemoveComma("a,b,", 1));
		assertEquals("a,b", BaseUtil.RemoveComma(new StringBuilder("a,b,"), 1).toString());
		// Input is read in the given charset with a newline after each line; an empty stream gives
		// the system error message instead.
		assertEquals("张三\n", BaseUtil.loadFile2String(new ByteArrayInputStream("张三".getBytes("GBK")), "GBK"));
		assertEquals(BaseUtil.getSysErrorMsg("UTF-8"), BaseUtil.loadFile2String(new ByteArrayInputStream(new byte[0]), "UTF-8"));
	}
}
