<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.heaphero.reporter.ResponseExtractor"%>
<% String err = ResponseExtractor.isRequestValid(request); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Class details</title></head>
<body>
<% if (err != null) { %><p id="err"><%= err %></p><% } else { %>
<h1 id="title"><%= ResponseExtractor.getClassReferencesTitle(request) %></h1>
<div id="content"><%= ResponseExtractor.getClassReferences(request) %></div>
<% } %>
</body>
</html>
