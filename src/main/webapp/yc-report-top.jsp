<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.entity.Workflow, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.ProcessHTMLBuilder, com.renvalor.ycrash.report.TopTableSorter, com.renvalor.ycrash.parser.TopParser"%>
<%
	YCrashResult result = ReportBuilder.doTopAnalysis(request, Workflow.RCA);
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Processes</title></head>
<body>
	<h1>Processes</h1>
<% if (result == null || result.getTopResult() == null) { %>
	<p>No top data was captured for this incident.</p>
<% } else { %>
	<p><%= ProcessHTMLBuilder.getSubTitle(result) %></p>
	<p>Time: <%= result.getTopResult().getTime() %>, up: <%= result.getTopResult().getUpTime() %>, tasks: <%= result.getTopResult().getTotalTasks() %>,
		CPU: <%= result.getTopResult().getOverallCPU() %>%, memory: <%= result.getTopResult().getOverallMemory() %>%</p>
	<div><%= ProcessHTMLBuilder.buildProblemsStatements(result, TopParser.LineType.CPU_STATS) %></div>
	<div><%= ProcessHTMLBuilder.buildProblemsStatements(result, TopParser.LineType.MEM_STATS) %></div>
	<table id="topTable">
		<tr><th>PID / state</th><th>Time</th><th>User</th><th>Command</th><th>CPU</th><th>Memory</th></tr>
		<%= ProcessHTMLBuilder.buildTOPTableRows(result, TopTableSorter.Order.CPU_DESCENDING) %>
	</table>
	<pre id="command"></pre>
	<script>
		// the link's data-report-id holds the full command
		function setCommand(id) { document.getElementById("command").textContent = document.getElementById(id).getAttribute("data-report-id"); }
	</script>
<% } %>
</body>
</html>
