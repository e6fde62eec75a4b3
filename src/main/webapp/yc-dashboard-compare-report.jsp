<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.ycrash.entity.compare.CompareReport, com.renvalor.ycrash.report.DashboardCompareReportHTMLBuilder"%>
<%
	CompareReport result = (CompareReport) request.getAttribute("result");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Comparison</title></head>
<body>
	<h1>Comparison</h1>
<% if (result == null) { %>
	<p>The two reports could not be compared.</p>
<% } else { %>
	<table>
		<tr><th></th><th>Baseline: <%= result.getBaseLineHyperLink() %></th><th>Benchmark: <%= result.getBenchMarkHyperLink() %></th></tr>
	</table>
	<% if (result.getCompareReportGC() != null) { %><h2>Garbage collection</h2><table><%= DashboardCompareReportHTMLBuilder.buildGCCompareReport(result.getCompareReportGC()) %></table><% } %>
	<% if (result.getCompareReportThread() != null) { %><h2>Threads</h2><table><%= DashboardCompareReportHTMLBuilder.buildThreadCompareReport(result.getCompareReportThread()) %></table><% } %>
	<% if (result.getCompareReportHeap() != null) { %><h2>Heap</h2><table><%= DashboardCompareReportHTMLBuilder.buildHeapCompareReport(result.getCompareReportHeap()) %></table><% } %>
	<% if (result.getCompareReportProcess() != null) { %><h2>Processes</h2><table><%= DashboardCompareReportHTMLBuilder.buildProcessCompareReport(result.getCompareReportProcess()) %></table><% } %>
	<% if (result.getCompareReportStorage() != null) { %><h2>Disk</h2><table><%= DashboardCompareReportHTMLBuilder.buildStorageCompareReport(result.getCompareReportStorage()) %></table><% } %>
	<% if (result.getCompareReportNetwork() != null) { %>
	<h2>Network</h2>
	<% if (result.getCompareReportNetwork().getTcpStates() != null) { %><table><%= DashboardCompareReportHTMLBuilder.buildNetworkTCPStatesCompareReport(result.getCompareReportNetwork().getTcpStates()) %></table><% } %>
	<% if (result.getCompareReportNetwork().getHosts() != null) { %><table><%= DashboardCompareReportHTMLBuilder.buildNetworkHostsCompareReport(result.getCompareReportNetwork().getHosts()) %></table><% } %>
	<% if (result.getCompareReportNetwork().getProtocols() != null) { %><table><%= DashboardCompareReportHTMLBuilder.buildNetworkProtocolsCompareReport(result.getCompareReportNetwork().getProtocols()) %></table><% } %>
	<% } %>
<% } %>
</body>
</html>
