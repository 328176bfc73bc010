package com.brarator.cpiep.stub;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import com.brarator.cpiep.util.BaseUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the remote CPIEP interface platform, for trying and testing this library; not the platform itself.
 * It listens where the ProxyUrl settings point, checks the encrypted pwd against the pwd setting
 * and answers with the parameters it received, the system parameters and xmlcontent decrypted,
 * in the charset that the decrypted enCode names.
 */
public class CpiepPlatformStub {

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("CPIEP platform stand-in at http://" + BaseUtil.getValue("ProxyUrl1"));
	}

	public static HttpServer start() throws Exception {
		URL oUrl = new URL("http://" + BaseUtil.getValue("ProxyUrl1"));
		HttpServer oServer = HttpServer.create(new InetSocketAddress(oUrl.getHost(), oUrl.getPort()), 0);
		oServer.createContext(oUrl.getPath(), CpiepPlatformStub::answer);
		oServer.start();
		return oServer;
	}

	private static void answer(HttpExchange oExchange) {
		try {
			String sEnCode = "UTF-8";
			String sPwd = "";
			StringBuilder oBody = new StringBuilder();
			String sQuery = BaseUtil.transNullToEmpty(oExchange.getRequestURI().getRawQuery());
			for (String sPair : sQuery.split("&")) {
				String[] sTemp = sPair.split("=", 2);
				String sValue = BaseUtil.UrlDecoder(sTemp.length == 2 ? sTemp[1] : "");
				if (!BaseUtil.checkStringIsEns(sTemp[0]) || sTemp[0].equals("xmlcontent")) {
					sValue = BaseUtil.getDeCode(sValue);
				}
				if (sTemp[0].equals("pwd")) {
					sPwd = BaseUtil.getDeCode(sValue);
				} else if (sTemp[0].length() > 0) {
					sEnCode = sTemp[0].equalsIgnoreCase("enCode") && sValue.length() > 0 ? sValue : sEnCode;
					oBody.append("<" + sTemp[0] + ">" + sValue + "</" + sTemp[0] + ">");
				}
			}
			String sState = sPwd.equals(BaseUtil.getValue("pwd")) ? "0</state>" + oBody : "1</state>";
			byte[] bytes = ("<?xml version=\"1.0\" encoding=\"" + sEnCode + "\"?><return><state>" + sState + "</return>").getBytes(sEnCode);
			oExchange.sendResponseHeaders(200, bytes.length);
			OutputStream oOut = oExchange.getResponseBody();
			oOut.write(bytes);
			oOut.close();
		} catch (Exception e) {
			e.printStackTrace();
			oExchange.close();
		}
	}
}
