<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.entity.Workflow, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.storage.StoreMan, com.renvalor.ycrash.report.NetworkHTMLBuilder"%>
<%
	YCrashResult result = new YCrashResult();
	ReportBuilder.doNetstatAnalysis(result, StoreMan.computeStorageDir(request, Workflow.RCA).toString());
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Network</title></head>
<body>
	<h1>Network connections</h1>
<% if (result.getNetstatResult() == null) { %>
	<p>No netstat data was captured for this incident.</p>
<% } else { %>
	<h2>TCP states</h2>
	<table><%= NetworkHTMLBuilder.buildNetStatTableRows(result.getNetstatResult().getTcpStates()) %></table>
	<h2>Remote hosts</h2>
	<table><%= NetworkHTMLBuilder.buildNetStatTableRows(result.getNetstatResult().getHosts()) %></table>
	<h2>Hosts by state</h2>
	<table><%= NetworkHTMLBuilder.buildNetStatHostStateTableRows(result.getNetstatResult().getHostStates()) %></table>
	<h2>Protocols</h2>
	<table><%= NetworkHTMLBuilder.buildNetStatTableRows(result.getNetstatResult().getProtocols()) %></table>
<% } %>
</body>
</html>
