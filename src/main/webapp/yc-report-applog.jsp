<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.framework.entity.Severity, com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.entity.applog.LogLine, com.renvalor.ycrash.orchestrator.ReportBuilder, org.jsoup.nodes.Entities"%>
<%
	YCrashResult result = ReportBuilder.doAppLogAnalysis(request);
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Application log</title></head>
<body>
	<h1>Application log</h1>
<% if (result == null || result.getAppLog() == null) { %>
	<p>No application log was captured for this incident.</p>
<% } else { %>
	<%-- each line with its severity: DANGER (OutOfMemoryError), WARNING (error, exception, throwable) or NONE --%>
<% for (LogLine line : result.getAppLog()) { %>
	<pre class="<%= line.getSeverity() %>"><%= line.getSeverity() == Severity.NONE ? "" : line.getSeverity() + ": " %><%= Entities.escape(line.getLine()) %></pre>
<% } %>
<% } %>
</body>
</html>
