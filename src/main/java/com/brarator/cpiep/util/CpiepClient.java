/*
 * Sends a parameter map as the query string of an HTTP GET to the proxy address from
 * BaseUtil.getProxyUrl() and returns the response body as a string. The map is rewritten first:
 * "xmlcontent" is transformed, all entries are joined as key=value pairs, and either the whole
 * query or the enCode value goes through BaseUtil before the pwd and cpn values are added. That
 * enCode value is also the charset for reading the reply and for the error XML. Every failure path
 * returns the fixed XML from getSysErrorMsg (state 1, reason 500) rather than throwing.
 */
package com.brarator.cpiep.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * title:CpiepClient<br>
 * description:Cpiep工具,封装http请求，发送信息，返回结果<br>
 */
public class CpiepClient {


    /**
     * 发送信息，返回结果
     *
     * @param oParamMap   参数Map<br>
     * @param request     HttpServletRequest
     * @param sWebCon     cpn---HttpServletRequest.getContextPath()<br>
     *                    如果request为null,那么此值为必须的<br>
     *                    如果request不为null,将取request对象的值,忽略此参数。<br>
     * @return String     对方系统返回的xml字符串(返回错误说明,系统错误 1 中止异常 500)<br>
     **/
    public static String postAndResponse(Map<String, String> oParamMap,HttpServletRequest request, String sWebCon) {

        // Stays empty only until a branch below assigns it; every exit path sets either a response
        // body or the error XML.
        String sResult = "";

        StringBuilder oParamSB = new StringBuilder();
        StringBuilder oUrlSB = new StringBuilder();

        URL oUrl = null;
        HttpURLConnection oConnection = null;

        InputStream oInputStream = null;
        String sUrlParam = null;

        String sEnCode = "";
        String sEncrypt = null;

        String sXmlContent = null;
        try {

            // sEnCode has not been read yet here, so the error XML is declared as utf-8.
            if (oParamMap == null || oParamMap.isEmpty()) {
                return getSysErrorMsg("utf-8");
            }

            sEnCode = BaseUtil.transNullToEmpty(oParamMap.get("enCode"));
            sEncrypt = BaseUtil.transNullToEmpty(oParamMap.get("encrypt"));
            sXmlContent = BaseUtil.transNullToEmpty(oParamMap.get("xmlcontent"));

            // This changes the caller's map, so after the call "xmlcontent" holds the transformed
            // value, not the raw XML.
            oParamMap.remove("xmlcontent");
            oParamMap.put("xmlcontent", BaseUtil.getEnCode(BaseUtil.encode2HtmlUnicode(sXmlContent)));

            // Pairs follow the map's iteration order, so {a=1, xmlcontent=x} yields
            // "a=1&xmlcontent=...&" for a LinkedHashMap; null keys or values become empty text.
            for (Map.Entry<String, String> oTmp : oParamMap.entrySet()) {
                oParamSB.append(BaseUtil.transNullToEmpty(oTmp.getKey())).append("=").append(BaseUtil.transNullToEmpty(oTmp.getValue())).append("&");
            }

            // RemoveComma runs only when the builder holds more than one character.
            if (oParamSB.length() > 1) {
                oParamSB = BaseUtil.RemoveComma(oParamSB, 1);
            }

            sUrlParam = oParamSB.toString();

            // A non-empty "encrypt" sends the whole query through getDeCodeUrl and leaves sEnCode
            // as given; otherwise only sEnCode is passed through getDeCode.
            if (sEncrypt != null && sEncrypt.length() > 0) {
                System.out.println("CPIEPJAR-----------------------------------------原始的参数--------------------------------------------");
                System.out.println(sUrlParam);
                System.out.println("CPIEPJAR-----------------------------------------原始的参数--------------------------------------------");
                sUrlParam = BaseUtil.getDeCodeUrl(sUrlParam);
            } else {
                sEnCode = BaseUtil.getDeCode(sEnCode);
            }

            // cpn comes from the request's context path when a request is given; sWebCon is used
            // only when request is null.
            if (request != null) {
                oUrlSB.append("http://").append(BaseUtil.getProxyUrl()).append("?pwd=").append(BaseUtil.UrlEncoder(BaseUtil.getEnCode(BaseUtil.getValue("pwd")))).append("&").append(sUrlParam).append("&cpn=").append(request.getContextPath());
            } else {
                // Without a request, a missing or empty sWebCon cannot supply cpn, so the call
                // stops here.
                if (sWebCon == null || "".equals(BaseUtil.transNullToEmpty(sWebCon))) {
                    return getSysErrorMsg(sEnCode);
                }
                oUrlSB.append("http://").append(BaseUtil.getProxyUrl()).append("?pwd=").append(BaseUtil.UrlEncoder(BaseUtil.getEnCode(BaseUtil.getValue("pwd")))).append("&").append(sUrlParam).append("&cpn=").append(sWebCon);
            }

            // pwd is masked so the credential does not end up in the log
            System.out.println("url==================" + oUrlSB.toString().replaceFirst("\\?pwd=[^&]*", "?pwd=***"));

            oUrl = new URL(oUrlSB.toString());

            // Any failure to open or read the connection, including an HTTP error status, is
            // caught below and turned into the error XML.
            oConnection = (HttpURLConnection) oUrl.openConnection();
            oConnection.connect();

            oInputStream = oConnection.getInputStream();

            if (oInputStream != null) {
                // The body is read with sEnCode as its encoding, so it must match the charset the
                // remote side replies in.
                sResult = BaseUtil.loadFile2String(oInputStream, BaseUtil.transNullToEmpty(sEnCode));
            } else {
                sResult = getSysErrorMsg(sEnCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sResult = getSysErrorMsg(sEnCode);
        } finally {
            oUrlSB = null;

            oUrl = null;

            oInputStream = null;
            oConnection = null;
        }

        return sResult;
    }

    /**
     * The encoding in the XML header falls back to utf-8 when sEnCode is empty.
     */
    private static String getSysErrorMsg(String sEnCode) {
        StringBuilder oReturn = new StringBuilder();

        oReturn.append("<?xml version='1.0' encoding='" + (sEnCode.equals("") ? "utf-8" : sEnCode) + "'?>");
        oReturn.append("<return>");

        oReturn.append("<state>");
        oReturn.append("1");
        oReturn.append("</state>");

        oReturn.append("<reason>");
        oReturn.append("500");
        oReturn.append("</reason>");

        oReturn.append("</return>");

        return oReturn.toString();
    }

}
