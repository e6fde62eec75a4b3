<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.hserrpid.entity.HsErrPidAnalysisResult, com.renvalor.hserrpid.entity.HsErrPid, com.renvalor.hserrpid.entity.HsErrPidThread, com.renvalor.fastthread.reporter.Beautician"%>
<%!
	private static String esc(Object value) {
		return value == null ? "" : Beautician.escapeHTMLEntities(value.toString());
	}
%>
<%
	HsErrPidAnalysisResult result = (HsErrPidAnalysisResult) session.getAttribute("hsErrPidAnalysisResult");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Crash log report</title></head>
<body>
<% if (result == null) { %>
	<p>No crash log has been analysed in this session. Please upload the file again.</p>
<% } else { HsErrPid hsErrPid = result.getHsErrPid(); %>
	<h1>JVM crash log report: <%= esc(result.getFileName()) %></h1>
	<h2>Cause</h2>
	<p id="cause"><%= esc(result.getCause()) %></p>
	<table>
		<tr><th>Error</th><td id="error"><%= esc(hsErrPid.getError()) %></td></tr>
		<tr><th>Signal</th><td id="signal"><%= esc(hsErrPid.getSignal()) %></td></tr>
		<tr><th>Problematic frame</th><td id="problematicFrame"><%= esc(hsErrPid.getProblematicFrame()) %></td></tr>
		<tr><th>Frame type</th><td><%= esc(result.getFrameType()) %></td></tr>
		<tr><th>Library</th><td><%= esc(result.getLibrary()) %></td></tr>
		<tr><th>Process id</th><td><%= esc(hsErrPid.getPid()) %></td></tr>
		<tr><th>JRE version</th><td><%= esc(hsErrPid.getJreVersion()) %></td></tr>
		<tr><th>Java VM</th><td><%= esc(hsErrPid.getJavaVM()) %></td></tr>
	</table>
	<h2>Error summary</h2>
	<pre><% for (String line : hsErrPid.getErrorSummary()) { %><%= esc(line) %>
<% } %></pre>
	<h2>Current thread</h2>
	<p id="currentThread"><%= hsErrPid.getCurrentThread() != null ? Beautician.pretty(hsErrPid.getCurrentThread()) : "native thread" %></p>
	<h3>Native frames</h3>
	<pre><% for (String line : hsErrPid.getNativeFrames()) { %><%= esc(line) %>
<% } %></pre>
	<h3>Java frames</h3>
	<pre><% for (String line : hsErrPid.getJavaFrames()) { %><%= esc(line) %>
<% } %></pre>
	<h2>Threads (<%= hsErrPid.getThreads().size() %>)</h2>
	<ul>
	<% for (HsErrPidThread thread : hsErrPid.getThreads()) { %>
		<li><%= Beautician.pretty(thread) %></li>
	<% } %>
	</ul>
<% } %>
</body>
</html>
