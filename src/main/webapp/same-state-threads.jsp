<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*, com.google.common.io.BaseEncoding, com.renvalor.fastthread.entity.*, com.renvalor.fastthread.reporter.*, com.renvalor.fastthread.util.ThreadUtil, com.renvalor.util.CodecUtil"%>
<%! private static List<FThread> group(List<SameTypeThreads> groups, String type) {
        if (groups != null) for (SameTypeThreads group : groups) if (group.getType().equals(type)) return group.getThreads();
        return null;
    } %>
<% String state = request.getParameter("state");
   int dumpId = 1;
   try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
   List<FThread> threads = null;
   MultiDumpAnalysisResult multi = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
   AnalysisResult result = FastThreadHTMLReporter.getResult(session, dumpId);
   try {
       String method = request.getParameter("m") == null ? null : new String(BaseEncoding.base64Url().decode(request.getParameter("m")), "UTF-8");
       if (multi != null && method != null && SameStateThreadsHTMLBuilder.RUNNING_ACROSS_DUMPS.equals(state)) threads = multi.getLoopingThreads().get(method);
       else if (multi != null && method != null && SameStateThreadsHTMLBuilder.BLOCKED_ACROSS_DUMPS.equals(state)) threads = multi.getBlockedThreads().get(method);
       else if (multi != null && method != null && SameStateThreadsHTMLBuilder.WAITING_ACROSS_DUMPS.equals(state)) threads = multi.getWaitingThreads().get(method);
       else if (multi != null && method != null && SameStateThreadsHTMLBuilder.TIMED_WAITING_ACROSS_DUMPS.equals(state)) threads = multi.getTimedWaitingThreads().get(method);
       else if (result == null) threads = null;
       else if (FastThreadHTMLReporter.GC.equals(state)) threads = result.getGCThreads();
       else if (FastThreadHTMLReporter.REAL_RUNNABLE_JVM_THREADS.equals(state)) threads = result.getRealRunnableJVMThreads();
       else if ("real_runnable".equals(state)) threads = result.getRealRunnableAppThreads();
       else if (ThreadDaemonHTMLBuilder.DAEMON.equals(state)) threads = group(result.getThreadsDaemonStatus(), "true");
       else if (ThreadDaemonHTMLBuilder.NON_DAEMON.equals(state)) threads = group(result.getThreadsDaemonStatus(), "false");
       else if (LengthyHTMLBuilder.LENGTH.equals(state)) threads = group(result.getLengthyThreads(), CodecUtil.base64Decode(request.getParameter("length")));
       else if (ThreadGroupHTMLBuilder.THREAD_GROUP.equals(state)) threads = result.getThreadGroups().get(Integer.parseInt(request.getParameter("threadGroup"))).getThreads();
       else if (group(result.getWeblogicThreadStates(), state) != null) threads = group(result.getWeblogicThreadStates(), state);
       else threads = ThreadUtil.getThreads(result.getThreadStates(), state);
   } catch (Exception e) { threads = null; } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Threads</title></head>
<body>
<% if (threads == null) { %><p id="not-found">No such threads in the report of this session.</p>
<% } else { %>
<%= FastThreadHTMLReporter.getProblemStatement(result, multi, request) %>
<h1><span id="count"><%= threads.size() %></span> threads: <%= Beautician.escapeHTMLEntities(String.valueOf(state)) %></h1>
<% for (FThread thread : threads) { %><div class="thread"><%= Beautician.pretty(thread) %></div><hr/><% } %>
<% } %>
</body>
</html>
