<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.heaphero.reporter.ResponseExtractor, com.renvalor.heaphero.entity.web.ReportResponse"%>
<% ReportResponse r = session.getAttribute("hdJsonResponse") == null ? null : ResponseExtractor.getWebResponse(request); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Thread stacks</title></head>
<body>
<h1>Thread stacks in the heap dump</h1>
<% if (r == null || r.ee.htmlThreadDump == null) { %><p id="err">Thread stacktraces aren't reported.</p><% } else { %>
<div id="threads"><%= r.ee.htmlThreadDump %></div>
<% } %>
</body>
</html>
