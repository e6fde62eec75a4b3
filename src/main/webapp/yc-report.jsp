<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.ycrash.entity.YCrashResult, com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.ui.RCAHTMLBuilder, com.renvalor.ycrash.ui.TagServlet, com.renvalor.ycrash.report.ReportURL"%>
<%
	YCrashResult result = ReportBuilder.process(request, response);
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Incident report</title></head>
<body>
<% if (result == null || !result.isValid()) { %>
	<p>Sorry, no data found! Failed to load report!</p>
<% } else { %>
	<h1>Incident report: <%= org.jsoup.nodes.Entities.escape(String.valueOf(RCAHTMLBuilder.appName(result, request))) %>
		on <%= org.jsoup.nodes.Entities.escape(String.valueOf(RCAHTMLBuilder.deviceName(result, request))) %></h1>
	<p>Date: <%= RCAHTMLBuilder.date(result) %>, analysis time: <%= RCAHTMLBuilder.time(result) %></p>
	<p>CPU: <%= Math.round(RCAHTMLBuilder.getCPUPercentage(result)) %>%, memory: <%= Math.round(RCAHTMLBuilder.getMemoryPercentage(result)) %>%,
		problems: <%= result.getRcaReport().getProblemCounter() %></p>
	<div>Tags: <span id="tags"><%= TagServlet.buildHTMLTags(result.getNotes() != null ? result.getNotes().getTags() : "", true) %></span></div>
	<h2>Application</h2>
	<div id="appIssues"><%= RCAHTMLBuilder.buildAppSummary(result) %></div>
	<h2>Device</h2>
	<div id="deviceIssues"><%= RCAHTMLBuilder.buildDeviceSummary(result) %></div>
	<h2>Details</h2>
	<ul>
		<li><a href="<%= ReportURL.gc.get(result, request) %>">Garbage collection</a></li>
		<li><a href="<%= ReportURL.threadDump.get(result, request) %>">Threads</a></li>
		<li><a href="<%= ReportURL.heapDump.get(result, request) %>">Heap</a></li>
		<li><a href="<%= ReportURL.top.get(result, request) %>">Processes</a></li>
		<li><a href="<%= ReportURL.vmStat.get(result, request) %>">vmstat</a></li>
		<li><a href="<%= ReportURL.disk.get(result, request) %>">Disk</a></li>
		<li><a href="<%= ReportURL.netStat.get(result, request) %>">Network</a></li>
	</ul>
	<form id="add-tags">Tags <input name="tags" size="60"> <button type="submit">Save</button></form>
	<pre id="command"></pre>
	<%@ include file="WEB-INF/yc-tags-list.jspf" %>
	<script>
		// the link's data-report-id holds the full command
		function setCommand(id) { document.getElementById("command").textContent = document.getElementById(id).getAttribute("data-report-id"); }
		// the Edit link's data-report-id holds the report's tags
		function setTags(id) { document.getElementById("add-tags").elements.tags.value = document.getElementById(id).getAttribute("data-report-id"); }
		// the tags are saved in the incident this page's query names; the answer is the new tags
		document.getElementById("add-tags").addEventListener("submit", function (e) {
			e.preventDefault();
			var parameters = new URLSearchParams(location.search);
			parameters.set("tags", e.target.elements.tags.value);
			fetch("yc-tags", {method: "POST", body: parameters}).then(function (r) { return r.text(); }).then(function (html) { document.getElementById("tags").innerHTML = html; });
		});
	</script>
<% } %>
</body>
</html>
