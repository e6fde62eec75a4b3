<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>GCTool subscription</title></head>
<body>
<h1>GCTool subscription</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<% if (session.getAttribute("MESSAGE") != null) { %><p id="session-message"><%= esc(session.getAttribute("MESSAGE")) %></p><% } %>
<% if (session.getAttribute("error") != null) { %><p id="error"><%= session.getAttribute("error") %></p><% } %>
<p>Plans: PRO and PRO++ (form field SUBSCRIPTION_PLAN_TYPE = PRO or PRO_PP), paid by card through Stripe; the card token is posted to <code>./subscribe</code>.</p>
<form method="post" action="./cancel-subscription"><input type="hidden" name="a" value="<%= CodecUtil.base64Encode(App.GC_EASY.toString()) %>"> <button>Cancel subscription</button></form>
</body>
</html>
