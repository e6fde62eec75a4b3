<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.fastthread.entity.*, com.renvalor.fastthread.reporter.*, com.renvalor.fastthread.util.ShareURLUtil"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% MultiDumpAnalysisResult result = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
   PatternsComparativeHTMLBuilder p = result == null ? null : result.getComparativeHtmlContent(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Thread dumps compared</title></head>
<body>
<% if (p == null) { %><p id="expired">The report is no longer in your session. Please upload the thread dumps again: <a href="./ft-index.jsp">ThreadTool</a></p>
<% } else { %>
<h1>Thread dumps compared</h1>
<p><a id="share" href="./<%= ShareURLUtil.generateShareURLRequest(request, result) %>">Share this report</a>
 | <a href="./ft-report-tv.jsp">All threads, state per dump</a></p>
<%@ include file="/WEB-INF/ft-search.jspf" %>
<ul id="dumps">
<% for (int i = 1; i <= result.getAnalysisResults().size(); i++) { AnalysisResult dump = result.getAnalysisResults().get(i - 1); %>
<li><a href="./ft-thread-report.jsp?dumpId=<%= i %>"><%= esc(FastThreadHTMLReporter.tdName(dump, i)) %></a> (<%= esc(dump.getOriginalFileName()) %>,
 <%= dump.getThreadDump().getThreads() == null ? 0 : dump.getThreadDump().getThreads().size() %> threads)</li>
<% } %>
</ul>
<%= FastThreadHTMLReporter.getProblemStatement(null, result, request) %>
<%= p.pc.buildHeader(result) %>
<h2>Thread count per state</h2><div id="thread-count"><%= ThreadCountHTMLBuilder.toThreadCountContentModel1(result, request) %></div>
<h2>Threads per dump</h2><div id="table-view"><%= TableViewHTMLBuilder.buildTableView(result, ThreadResourcesConsumptionHTMLBuilder.RecordCount.TEN_RECORDS, request) %></div>
<h2>RUNNABLE in every dump (thread mill)</h2><div id="thread-mill"><%= p.threadMillFireContent %><%= p.threadMillContent %></div>
<h2>BLOCKED in every dump (atherosclerosis)</h2><div id="atherosclerosis"><%= p.atherosclerosisContent %></div>
<h2>Newly blocked threads</h2><div id="additives"><%= p.additivesContent %></div>
<h2>WAITING in every dump</h2><div id="waiting"><%= p.continuedWaitingContent %></div>
<h2>TIMED_WAITING in every dump</h2><div id="timed-waiting"><%= p.continuedTimedWaitingContent %></div>
<% } %>
</body>
</html>
