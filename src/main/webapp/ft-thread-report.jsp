<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*, com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.reporter.*, com.renvalor.fastthread.util.ShareURLUtil"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); }
    private static String links(Map<String, List<String>> content) {
        StringBuilder builder = new StringBuilder();
        if (content != null) for (Map.Entry<String, List<String>> entry : content.entrySet()) {
            builder.append("<p><a href=\"").append(entry.getKey()).append("\" target=\"_blank\">graph</a> ").append(String.join(" ", entry.getValue())).append("</p>");
        }
        return builder.toString();
    } %>
<% int dumpId = 1;
   try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
   FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(session);
   AnalysisResult result = reporter.getResult(dumpId);
   PatternsHTMLBuilder p = result == null ? null : (PatternsHTMLBuilder) result.getHtmlContent(); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Thread dump report</title></head>
<body>
<% if (p == null) { %><p id="expired">The report is no longer in your session. Please upload the thread dump again: <a href="./ft-index.jsp">ThreadTool</a></p>
<% } else { %>
<h1>Thread dump report: <span id="file-name"><%= esc(result.getOriginalFileName()) %></span></h1>
<p><a id="share" href="./<%= ShareURLUtil.generateShareURLRequest(request, result) %>">Share this report</a>
 | <a href="./ft-thread-consumption.jsp?dumpId=<%= dumpId %>">CPU / memory by thread</a></p>
<%@ include file="/WEB-INF/ft-search.jspf" %>
<%= FastThreadHTMLReporter.getProblemStatement(result, null, request) %>
<%= p.pc.buildHeader(null, result) %>
<h2>Thread count</h2><div id="thread-count"><%= reporter.toThreadCount(dumpId) %></div>
<h2>Thread states</h2><div id="thread-states"><%= reporter.toThreadStatesContent(dumpId, request) %></div>
<h2>Deadlock</h2><div id="deadlock"><%= p.deadlockContent %></div>
<h2>Circular deadlock</h2><div id="circular-deadlock"><%= p.circularDeadlockContent %></div>
<h2>Blocking threads (transitive graph)</h2><div id="traffic-jam"><%= links(p.trafficJamContent) %></div>
<h2>Finalizer</h2><div id="leprechaun"><%= links(p.leprechaunTrapContent) %><%= p.nomadContent == null ? "" : p.nomadContent %></div>
<h2>Identical stack traces</h2><div id="rsi"><%= p.rsiContent %></div>
<h2>Most used methods</h2><div id="top-methods"><%= p.topMethodsContent %></div>
<h2>CPU consuming threads</h2><div id="athlete"><%= p.athleteContent %></div>
<h2>CPU and memory</h2><div id="resources"><%= p.resourceConsumptionContent == null ? "No top -H data came with this thread dump." : p.resourceConsumptionContent %></div>
<%@ include file="/WEB-INF/ft-consumption-sort.jspf" %>
<h2>GC threads</h2><div id="gc-threads"><%= p.scavengerContent %></div>
<h2>Stack length</h2><div id="lengthy"><%= p.lengthyContent %></div>
<h2>Exceptions</h2><div id="exceptions"><%= p.exceptionContent %></div>
<h2>Lines of code executed</h2><div id="loc"><%= p.executionStatsLOCContent %></div>
<% if (reporter.weblogicThreadStatesExist(dumpId)) { %><h2>WebLogic threads</h2><div id="weblogic"><%= p.weblogicThreadStatesContent %></div><% } %>
<% if (reporter.daemonStatusExist(dumpId)) { %><h2>Daemon threads</h2><div id="daemon"><%= reporter.toDaemonStatusContent(dumpId, request) %></div><% } %>
<% if (reporter.priorityExist(dumpId)) { %><h2>Priorities</h2><div id="priority"><%= reporter.toPriorityContent(dumpId) %></div><% } %>
<% if (reporter.threadGroupExist(dumpId)) { %><h2>Thread groups</h2><div id="thread-groups"><%= reporter.toThreadGroupContent(dumpId, request) %></div><% } %>
<% if (reporter.heapStatsExists(dumpId)) { %><h2>Heap</h2><div id="heap"><%= reporter.toHeapStatsContent(dumpId) %></div><% } %>
<% } %>
</body>
</html>
