/*
 * Calls CpiepClient.postAndResponse against the HTTP server opened by CpiepPlatformStub.start and
 * compares the XML string it returns. That string echoes the posted parameters decrypted, along
 * with an xmlcontent element and cpn from the context path.
 */
package com.brarator.cpiep.util;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.brarator.cpiep.stub.CpiepPlatformStub;
import com.sun.net.httpserver.HttpServer;

public class CpiepClientTest {

	/**
	 * Returned for missing or empty parameters, for a blank context path and for an unreachable
	 * server; in the last case UTF-8 is in capitals, as platformUnreachable expects.
	 */
	private static final String ERROR = "<?xml version='1.0' encoding='utf-8'?><return><state>1</state><reason>500</reason></return>";

	private static HttpServer oPlatform;

	@BeforeClass
	public static void startPlatform() throws Exception {
		oPlatform = CpiepPlatformStub.start();
	}

	@AfterClass
	public static void stopPlatform() {
		oPlatform.stop(0);
	}

	private static Map<String, String> params(String... sKeyValues) {
		Map<String, String> oParamMap = new LinkedHashMap<String, String>();
		// Arguments alternate key and value, so an odd count throws; LinkedHashMap keeps their
		// order, which fixes the element order in the expected XML.
		for (int i = 0; i < sKeyValues.length; i += 2) {
			oParamMap.put(sKeyValues[i], sKeyValues[i + 1]);
		}
		return oParamMap;
	}

	@Test
	public void postsEncryptForm() throws Exception {
		HttpServletRequest oRequest = mock(HttpServletRequest.class);
		when(oRequest.getContextPath()).thenReturn("/web");
		// With a null third argument the context path comes from the request; 中 comes back as a
		// numeric entity.
		String sXml = CpiepClient.postAndResponse(params("encrypt", "1", "enCode", "UTF-8", "sysId", "S1", "xmlcontent", "<a>中</a>"), oRequest, null);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><return><state>0</state><enCode>UTF-8</enCode>"
				+ "<sysId>S1</sysId><xmlcontent><a>&#20013;</a></xmlcontent><cpn>/web</cpn></return>\n", sXml);
	}

	@Test
	public void postsPreEncryptedForm() throws Exception {
		// The request is null and the context path is given directly; xmlcontent appears empty
		// even though none was posted.
		String sXml = CpiepClient.postAndResponse(params("enCode", BaseUtil.getEnCode("GBK"), "userId", BaseUtil.getEnCode("张三")), null, "/web");
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?><return><state>0</state><enCode>GBK</enCode>"
				+ "<userId>张三</userId><xmlcontent></xmlcontent><cpn>/web</cpn></return>\n", sXml);
	}

	@Test
	public void errorAnswers() throws Exception {
		assertEquals(ERROR, CpiepClient.postAndResponse(null, null, "/web"));
		assertEquals(ERROR, CpiepClient.postAndResponse(params(), null, "/web"));
		assertEquals(ERROR, CpiepClient.postAndResponse(params("encrypt", "1", "sysId", "S1"), null, " "));
	}

	@Test
	public void platformUnreachable() throws Exception {
		oPlatform.stop(0);
		try {
			assertEquals(ERROR.replace("utf-8", "UTF-8"), CpiepClient.postAndResponse(params("encrypt", "1", "enCode", "UTF-8", "sysId", "S1"), null, "/web"));
		} finally {
			oPlatform = CpiepPlatformStub.start();
		}
	}
}
