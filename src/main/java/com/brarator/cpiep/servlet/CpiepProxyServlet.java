/*
 * Relays a request from a logged-in session to one of several configured back-end addresses and
 * writes the back-end's reply as this response's body. doGet first picks the response charset from
 * enCode. It then requires a session attribute named by sessionKey and a non-empty query string,
 * and optionally rewrites that query with BaseUtil.getDeCodeUrl. Next it builds the back-end URL
 * from cpiepjar.properties values and reads the reply through BaseUtil.loadFile2String. Failures
 * are answered with BaseUtil's HTML error pages rather than an error status.
 */
package com.brarator.cpiep.servlet;

import com.brarator.cpiep.util.BaseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class CpiepProxyServlet
 */
public class CpiepProxyServlet extends HttpServlet{
	
	@Override
    public void destroy(){
        super.destroy();
    }

    @Override
	public void doGet(HttpServletRequest servletRequest,HttpServletResponse servletResponse) throws ServletException, IOException {
    	String sEnCode = servletRequest.getParameter("enCode");
    	//sessionKey，判断是否重新登陆
    	String sSessionKey = servletRequest.getParameter("sessionKey");
    	// Any non-blank encrypt value changes two things below: enCode is taken as a plain charset
    	// name, and the query string is rewritten by getDeCodeUrl before forwarding.
    	String sEncrypt = servletRequest.getParameter("encrypt");
    	String sCpn = null;
    	String sHtml = "";
    	String sUrlParm = null;
    	URL url = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
        	//判断是否登陆成功，如果有登陆信息者可以访问
        	sCpn= servletRequest.getContextPath();
        	if(sEnCode != null && sEnCode.trim().length() > 0){
        		if(sEncrypt != null && sEncrypt.trim().length() > 0){
        			servletResponse.setCharacterEncoding(BaseUtil.transNullToEmpty(sEnCode));
        		}else{
        			// Without the encrypt flag enCode arrives encrypted; if decryption throws, the
        			// catch blocks retry it with Charset.isSupported.
        			sEnCode = BaseUtil.getDeCode(BaseUtil.transNullToEmpty(sEnCode));
        			servletResponse.setCharacterEncoding(sEnCode);
        		}
        	}else{
        		sEnCode = "UTF-8";
        		servletResponse.setCharacterEncoding(sEnCode);	
        	}
        	// A blank key, a missing session attribute and an empty query all give the same
        	// login-expired page, tested in that order.
        	if(sSessionKey == null || sSessionKey.trim().length() < 1){
        		sHtml = BaseUtil.getErrorMsg(sEnCode);
        	}else{
        		// getSession() creates a session when the request has none, and a fresh session
        		// holds no attributes, so such a request always ends with the error page.
        		if(servletRequest.getSession().getAttribute(sSessionKey) == null){
        			sHtml = BaseUtil.getErrorMsg(sEnCode);
        		}else{
        			// Only the URL's query part is read, so form fields in a POST body reaching
        			// this method through doPost are not forwarded.
        			sUrlParm = servletRequest.getQueryString();
        			if(sUrlParm == null || sUrlParm.trim().length() < 1){
        				sHtml = BaseUtil.getErrorMsg(sEnCode);
        			}else{
        				// Example: "userId=abc&page=2&encrypt=1" becomes "userId=" plus the
        				// encrypted, URL-encoded "abc", then "&page=2", with the encrypt pair
        				// dropped. Without the flag the query is forwarded as received.
        				if(sEncrypt != null && sEncrypt.trim().length() > 0){
        					System.out.println("CPIEPJAR-----------------------------------------原始的参数--------------------------------------------");
        					System.out.println(sUrlParm);
        					System.out.println("CPIEPJAR-----------------------------------------原始的参数--------------------------------------------");
        					sUrlParm = BaseUtil.getDeCodeUrl(sUrlParm);
        				}
        				// getDeCodeUrl returns "" when no pair survives or it fails, which leads
        				// to the system error page instead of a request without parameters.
        				if(!BaseUtil.transNullToEmpty(sUrlParm).equals("")) {
        					sUrlParm = "http://"+BaseUtil.getProxyUrl()+"?pwd="+ BaseUtil.UrlEncoder(BaseUtil.getEnCode(BaseUtil.getValue("pwd")))  +"&" + sUrlParm +"&cpn="+sCpn;				
        					System.out.println("CPIEPJAR-----------------------------------------处理过后URL--------------------------------------------");
        					// pwd is the first parameter, so replaceFirst hides its value up to
        					// the next & in the log.
        					System.out.println(sUrlParm.replaceFirst("pwd=[^&]*", "pwd=******"));
        					System.out.println("CPIEPJAR-----------------------------------------处理过后URL--------------------------------------------");
        					url = new URL(sUrlParm);
        					connection = (HttpURLConnection) url.openConnection();
        					// Both timeouts are reread from the properties on every request,
        					// defaulting to 60000 ms to connect and 50000 ms to read.
        					connection.setConnectTimeout(BaseUtil.getConnectTimeout());// 连接时间        
        					connection.setReadTimeout(BaseUtil.getReadTimeOut());
        					connection.connect(); // 连接http服务
        					// HttpURLConnection throws an IOException here for HTTP error statuses
        					// and a SocketTimeoutException when the read timeout passes; both
        					// reach the catch blocks.
        					inputStream = connection.getInputStream();
        					if (inputStream != null) {
        						// A blank reply body is turned into the system error page by
        						// loadFile2String.
        						sHtml = BaseUtil.loadFile2String(inputStream,BaseUtil.transNullToEmpty(sEnCode));
        						
        					}else{
        						sHtml = BaseUtil.getSysErrorMsg(sEnCode);
        					}	
        				}else{
        					sHtml = BaseUtil.getSysErrorMsg(sEnCode);
        				}	
        			}
        		}
        	}
        	// Because these are cleared before the write, an exception thrown by the write finds
        	// sEnCode null and is answered in UTF-8.
        	sEnCode = null;
        	sSessionKey = null;
        	sEncrypt = null;
        	sCpn = null;
        	sUrlParm = null;
        	url = null;
            connection = null;
            inputStream = null;
            servletResponse.getWriter().write(sHtml);
        }catch (SocketTimeoutException ex) {
        	ex.printStackTrace();
        	if(sEnCode != null && sEnCode.trim().length() > 0){
                try {
                	sSessionKey = null;
                	sEncrypt = null;
                	sCpn = null;
                	sUrlParm = null;
                	url = null;
                    connection = null;
                    inputStream = null;
                    // If enCode is still encrypted because decryption failed earlier, isSupported
                    // is false and decryption is tried once more. An illegal name makes
                    // isSupported throw IllegalCharsetNameException, which lands in the inner
                    // catch and falls back to UTF-8.
                    sEnCode = Charset.isSupported(sEnCode) ? sEnCode : BaseUtil.getDeCode(BaseUtil.transNullToEmpty(sEnCode));
                    servletResponse.setCharacterEncoding(sEnCode);
                    servletResponse.getWriter().write(BaseUtil.getSysErrorMsg(sEnCode));
                } catch (Exception e1) {
                	e1.printStackTrace();
                	sEnCode = null;
                	sSessionKey = null;
                	sEncrypt = null;
                	sCpn = null;
                	sUrlParm = null;
                	url = null;
                	connection = null;
                	inputStream = null;
                	servletResponse.setCharacterEncoding("UTF-8");
                	servletResponse.getWriter().write(BaseUtil.getSysErrorMsg("UTF-8"));
                }
            }else{
            	sEnCode = null;
            	sSessionKey = null;
            	sEncrypt = null;
            	sCpn = null;
            	sUrlParm = null;
            	url = null;
            	connection = null;
            	inputStream = null;
            	servletResponse.setCharacterEncoding("UTF-8");
            	servletResponse.getWriter().write(BaseUtil.getSysErrorMsg("UTF-8"));
            }
        } catch (Exception e) {
        	// Covers configuration, decryption, URL and HTTP failures; it is handled exactly like
        	// the timeout branch above.
        	e.printStackTrace();
        	if(sEnCode != null && sEnCode.trim().length() > 0){
                try {
                	sSessionKey = null;
                	sEncrypt = null;
                	sCpn = null;
                	sUrlParm = null;
                	url = null;
                    connection = null;
                    inputStream = null;
                    sEnCode = Charset.isSupported(sEnCode) ? sEnCode : BaseUtil.getDeCode(BaseUtil.transNullToEmpty(sEnCode));
                    servletResponse.setCharacterEncoding(sEnCode);
                    servletResponse.getWriter().write(BaseUtil.getSysErrorMsg(sEnCode));
                } catch (Exception e1) {
                	e1.printStackTrace();
                	sEnCode = null;
                	sSessionKey = null;
                	sEncrypt = null;
                	sCpn = null;
                	sUrlParm = null;
                	url = null;
                	connection = null;
                	inputStream = null;
                	servletResponse.setCharacterEncoding("UTF-8");
                	servletResponse.getWriter().write(BaseUtil.getSysErrorMsg("UTF-8"));
                }
            }else{
            	sEnCode = null;
            	sSessionKey = null;
            	sEncrypt = null;
            	sCpn = null;
            	sUrlParm = null;
            	url = null;
            	connection = null;
            	inputStream = null;
            	servletResponse.setCharacterEncoding("UTF-8");
            	servletResponse.getWriter().write(BaseUtil.getSysErrorMsg("UTF-8"));
            }
        }
	}
    @Override
	public void doPost(HttpServletRequest servletRequest,HttpServletResponse servletResponse) throws ServletException, IOException {
        // POST shares the GET path unchanged.
        this.doGet(servletRequest, servletResponse);
    }
    @Override
	public void init() throws ServletException{
    	
    }
}
