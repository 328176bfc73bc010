/*
 * Runs CpiepProxyServlet.doPost on mocked requests against the HTTP server that
 * CpiepPlatformStub.start opens, and checks both the text written to the response and the charset
 * set on it. The server echoes what it receives, so each expected XML lists the forwarded
 * parameters decrypted, plus cpn taken from the context path.
 */
package com.brarator.cpiep.servlet;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brarator.cpiep.stub.CpiepPlatformStub;
import com.brarator.cpiep.util.BaseUtil;
import com.sun.net.httpserver.HttpServer;

public class CpiepProxyServletTest {

	/**
	 * Shared by all tests; platformUnreachable restarts it in finally so that later tests still
	 * reach it.
	 */
	private static HttpServer oPlatform;

	/**
	 * JUnit makes a new instance for each test, so verify only counts calls made by the running
	 * test.
	 */
	private HttpServletResponse oResponse = mock(HttpServletResponse.class);

	@BeforeClass
	public static void startPlatform() throws Exception {
		oPlatform = CpiepPlatformStub.start();
	}

	@AfterClass
	public static void stopPlatform() {
		oPlatform.stop(0);
	}

	/** 以查询串发出请求,会话中有sessionKey K */
	private String get(String sQuery) throws Exception {
		HttpServletRequest oRequest = mock(HttpServletRequest.class);
		HttpSession oSession = mock(HttpSession.class);
		StringWriter oOut = new StringWriter();
		when(oRequest.getQueryString()).thenReturn(sQuery);
		for (String sPair : sQuery.split("&")) {
			// Each pair needs an '=' and a non-empty value, or split("=")[1] throws; values are
			// URL-decoded, like parameters parsed by a container.
			when(oRequest.getParameter(sPair.split("=")[0])).thenReturn(BaseUtil.UrlDecoder(sPair.split("=")[1]));
		}
		when(oRequest.getContextPath()).thenReturn("/web");
		when(oRequest.getSession()).thenReturn(oSession);
		// Only attribute K is set; notLoggedIn relies on a missing sessionKey, or sessionKey=X,
		// yielding the error message.
		when(oSession.getAttribute("K")).thenReturn("user");
		when(oResponse.getWriter()).thenReturn(new PrintWriter(oOut));
		new CpiepProxyServlet().doPost(oRequest, oResponse);
		return oOut.toString();
	}

	@Test
	public void forwardsEncryptForm() throws Exception {
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><return><state>0</state><sessionKey>K</sessionKey>"
				+ "<enCode>UTF-8</enCode><sysId>S1</sysId><intfId>I1</intfId><userId>u1</userId><other>abc</other><cpn>/web</cpn></return>\n",
				get("sessionKey=K&encrypt=1&enCode=UTF-8&sysId=S1&intfId=I1&userId=u1&other=abc"));
		verify(oResponse).setCharacterEncoding("UTF-8");
	}

	@Test
	public void answersPreEncryptedFormInItsCharset() throws Exception {
		// The values arrive already encrypted; the answer comes back in GBK because the decrypted
		// enCode names it, and the response charset follows.
		String sHtml = get("sessionKey=K&enCode=" + BaseUtil.getEnCode("GBK") + "&userId=" + BaseUtil.getEnCode("张三"));
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><return><state>0</state><sessionKey>K</sessionKey>"
				+ "<enCode>GBK</enCode><userId>张三</userId><cpn>/web</cpn></return>\n", sHtml);
		verify(oResponse).setCharacterEncoding("GBK");
	}

	@Test
	public void notLoggedIn() throws Exception {
		assertEquals(BaseUtil.getErrorMsg("UTF-8"), get("encrypt=1&sysId=S1"));
		assertEquals(BaseUtil.getErrorMsg("UTF-8"), get("sessionKey=X&encrypt=1&sysId=S1"));
	}

	@Test
	public void platformUnreachable() throws Exception {
		oPlatform.stop(0);
		try {
			assertEquals(BaseUtil.getSysErrorMsg("UTF-8"), get("sessionKey=K&encrypt=1&enCode=UTF-8&sysId=S1"));
		} finally {
			oPlatform = CpiepPlatformStub.start();
		}
	}
}
