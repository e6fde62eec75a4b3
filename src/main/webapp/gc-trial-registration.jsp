<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>GCTool trial</title></head>
<body>
<h1>GCTool trial</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<form method="post" action="./trial"><h2>Register for a 14 day trial</h2>
  <input name="name" placeholder="Name"> <input name="emailId" placeholder="Company e-mail"> <input name="password" type="password" placeholder="Password">
  <input name="companyName" placeholder="Company"> <input name="phoneNum" placeholder="Phone"> <input name="g-recaptcha-response" type="hidden">
  <input type="hidden" name="a" value="<%= CodecUtil.base64Encode(App.GC_EASY.toString()) %>"> <button>Register</button></form>
</body>
</html>
