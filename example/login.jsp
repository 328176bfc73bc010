<%-- the host application's login: it puts the user into the session under the name given as sessionKey --%>
<% session.setAttribute(request.getParameter("sessionKey"), "user"); %>logged in
