<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.google.gson.Gson, com.renvalor.framework.api.AcceptType, com.renvalor.runmetrics.entity.*, com.renvalor.runmetrics.report.DataGetter, com.renvalor.runmetrics.ui.RunDataServlet, com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse, com.renvalor.fastthread.api.pojo.FastThreadJSONResponse, com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse, java.util.Map"%>
<%-- Fills the run report from the three analyses StartRunServlet started (waiting for them), then shows its figures. --%>
<%
  RunReport runReport = (RunReport) request.getAttribute("runReport");
  if (runReport == null) runReport = new RunReport();
  Gson gson = new Gson();
  String gcJson = (String) RunDataServlet.getFutureResult(request, DataType.GC, AcceptType.JSON);
  String tdJson = (String) RunDataServlet.getFutureResult(request, DataType.THREAD_DUMP, AcceptType.JSON);
  String hdJson = (String) RunDataServlet.getFutureResult(request, DataType.HEAP_DUMP, AcceptType.JSON);
  if (gcJson != null) runReport.setGcResponse(gson.fromJson(gcJson, GCEasyJSONResponse.class));
  if (tdJson != null) runReport.setThreadResponse(gson.fromJson(tdJson, FastThreadJSONResponse.class));
  if (hdJson != null) runReport.setHeapResponse(gson.fromJson(hdJson, HeapHeroJSONResponse.class));
  DataGetter d = new DataGetter(runReport);
  Map<String, StringBuilder> blocks = runReport.getThreadResponse() == null ? null : d.buildAllThreadBlocks(d.getThreadStatsCount());
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Run report</title></head>
<body>
<h1>Run report</h1>
<h2>Garbage collection</h2>
<% if (runReport.getGcResponse() == null) { %><p id="gcErr">No GC data could be analyzed.</p><% } else { %>
<table border="1" id="gc">
<tr><td>Throughput</td><td id="gcThroughput"><%= d.getGCThroughput() %></td></tr>
<tr><td>Average pause</td><td id="gcAvgPause"><%= d.getGCAvgPauseTime() %></td></tr>
<tr><td>Maximum pause</td><td id="gcMaxPause"><%= d.getGCMaxPauseTime() %></td></tr>
</table>
<table border="1"><%= d.buildGCPauseDurationTimeRangesTable() %></table>
<p><a href="<%= d.getGCGraphURL() %>">Full GC report</a></p>
<% } %>
<h2>Threads</h2>
<% if (runReport.getThreadResponse() == null) { %><p id="tdErr">No thread dump could be analyzed.</p><% } else { %>
<div id="threadBlocks"><%= blocks == null ? "" : DataGetter.getThreadBlocks(blocks) %></div>
<p><a href="<%= d.getThreadGraphURL() %>">Full thread report</a></p>
<% } %>
<h2>Heap</h2>
<% if (runReport.getHeapResponse() == null) { %><p id="hdErr">No heap dump could be analyzed.</p><% } else { %>
<table border="1" id="heap">
<tr><td>Total size</td><td id="hdTotalSize"><%= d.getTotalSize() %></td></tr>
<tr><td>Objects</td><td id="hdObjectCount"><%= d.getObjectCount() %></td></tr>
<tr><td>Classes</td><td id="hdClassCount"><%= d.getClassCount() %></td></tr>
<tr><td>Threads</td><td id="hdThreadCount"><%= d.getThreadCount() %></td></tr>
<tr><td>Wasted memory</td><td><%= d.getTotalWastedMemory() %></td></tr>
<tr><td>Duplicate strings</td><td><%= d.getDuplicateStrings() %></td></tr>
<tr><td>Duplicate primitive arrays</td><td><%= d.getDuplicatePrimitiveArrays() %></td></tr>
<tr><td>Inefficient collections</td><td><%= d.getInefficientCollections() %></td></tr>
<tr><td>Inefficient object arrays</td><td><%= d.getIneficientObjectArrays() %></td></tr>
<tr><td>Inefficient primitive arrays</td><td><%= d.getInefficientPrimitiveArrays() %></td></tr>
<tr><td>Objects waiting for finalization</td><td><%= d.getObectsWaitingForFinalization() %></td></tr>
</table>
<p><a href="<%= d.getHeapGraphURL() %>">Full heap report</a></p>
<% } %>
<form method="post" action="./run-rating">
  <h2>Rate this report</h2>
  <select name="rate_value"><option>5</option><option>4</option><option>3</option><option>2</option><option>1</option></select>
  <input name="email_value" placeholder="E-mail"> <input name="review_content" placeholder="Comment">
  <input type="hidden" name="filePath_value" value="<%= request.getParameter("run.path") == null ? "" : request.getParameter("run.path").replace("\"", "") %>">
  <button>Send</button>
</form>
</body>
</html>
