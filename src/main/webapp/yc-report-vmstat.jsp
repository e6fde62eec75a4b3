<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.Map, com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.orchestrator.ReportBuilder"%>
<%
	YCrashResult result = ReportBuilder.doVMStatAnalysis(request);
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>vmstat</title></head>
<body>
	<h1>vmstat</h1>
<% if (result == null || result.getVmStatResult() == null || result.getVmStatResult().getAverages().isEmpty()) { %>
	<p>No vmstat data was captured for this incident.</p>
<% } else { %>
	<table>
		<tr><th>Column</th><th>Average</th><th>Samples</th></tr>
<% for (Map.Entry<String, Float> average : result.getVmStatResult().getAverages().entrySet()) { %>
		<tr><td><%= average.getKey() %></td><td><%= new java.math.BigDecimal(average.getValue().toString()).toPlainString() %></td><td><%= result.getVmStatResult().getSeries(average.getKey()) %></td></tr>
<% } %>
	</table>
<% } %>
</body>
</html>
