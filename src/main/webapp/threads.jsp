<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*, com.renvalor.fastthread.entity.*, com.renvalor.fastthread.reporter.*"%>
<% int dumpId = 1;
   try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
   FastThreadHTMLReporter reporter = new FastThreadHTMLReporter(session);
   AnalysisResult result = reporter.getResult(dumpId);
   String traceId = request.getParameter("traceId");
   List<FThread> threads = null;
   if (result != null && "rs".equals(request.getParameter("type"))) {
       RepeatingStackTraceThreads group = reporter.getRepeatingStackTraceThreads(result.getSameStackTraceObjects(), traceId);
       threads = group == null ? null : group.getThreads();
   } else if (result != null) {
       SameTypeThreads group = reporter.getSameMethodThreads(result.getSameMethodThreads(), traceId);
       threads = group == null ? null : group.getThreads();
   } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Threads</title></head>
<body>
<% if (threads == null) { %><p id="not-found">No such threads in the report of this session.</p>
<% } else { %>
<%= FastThreadHTMLReporter.getProblemStatement(result, null, request) %>
<h1><span id="count"><%= threads.size() %></span> threads</h1>
<% for (FThread thread : threads) { %><div class="thread"><%= Beautician.pretty(thread) %></div><hr/><% } %>
<% } %>
</body>
</html>
