<%@ page contentType="text/html;charset=UTF-8" isErrorPage="true" import="com.renvalor.util.UserErrorUtil" %>
<html><head><title>Error</title></head>
<body>
<h3>Error</h3>
<div id="error"><%= UserErrorUtil.getErrorMessage(request, exception) %></div>
</body></html>
