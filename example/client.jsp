<%@ page import="java.util.*,com.brarator.cpiep.util.CpiepClient" contentType="text/xml; charset=UTF-8" %><%
	// 示例：将请求参数交给CpiepClient.postAndResponse,输出平台返回的xml
	Map<String, String> oParamMap = new HashMap<String, String>();
	for (Map.Entry<String, String[]> oTmp : request.getParameterMap().entrySet()) {
		oParamMap.put(oTmp.getKey(), oTmp.getValue()[0]);
	}
	out.print(CpiepClient.postAndResponse(oParamMap, request, null));
%>