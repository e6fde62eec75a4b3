<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.heaphero.entity.web.*, com.renvalor.heaphero.entity.HDMetaData, com.renvalor.heaphero.reporter.ResponseExtractor, com.renvalor.heaphero.ui.HeapDumpExportServlet, com.renvalor.fastthread.util.ShareURLUtil"%>
<%! private static String s(Object o) { return o == null ? "" : o.toString(); } %>
<%
  WebResponse web = (WebResponse) session.getAttribute("hdJsonResponse");
  ReportResponse r = web == null ? null : ResponseExtractor.getWebResponse(request);
  HDMetaData meta = (HDMetaData) session.getAttribute("hdMetaData");
  if (r == null || r.heapStatsResponse.totalCount == null) {
%><!DOCTYPE html><html><head><meta charset="UTF-8"><title>Heap dump report</title></head><body><p id="err">Sorry, it looks like the session has expired. Please upload the heap dump again.</p><a href="./heap-index.jsp">Upload</a></body></html><%
    return;
  }
  String y = request.getParameter("y") != null ? "&y=t" : "";
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Heap dump report</title></head>
<body>
<h1>Heap dump analysis report</h1>
<p>Analyzed at <%= s(web.timestamp) %> by <%= s(r.processor) %><% if (web.matReportResponse.heapStatsResponse.totalCount != null && web.heapReportResponse.heapStatsResponse.totalCount != null) { %>
 &mdash; <a href="?reportType=heapReport<%= y %>">built-in report</a> | <a href="?reportType=matReport<%= y %>">Eclipse MAT report</a><% } %></p>
<% if (meta != null) { String share = ShareURLUtil.generateHeapHeroShareURL(request, null, meta); %><p>Share this report: <a id="share" href="<%= s(share) %>"><%= s(share) %></a></p><% } %>
<p><%= HeapDumpExportServlet.downloadHeapDumpButton() %> <%= HeapDumpExportServlet.downloadEclipseButton() %></p>
<script>
  function downloadHeapDump(isMat) { location.href = './heap-dump-export' + (isMat ? '?mat=t' : ''); }
<% if (com.renvalor.util.AppOffering.isRemoteDownloadHeapdump()) { %>
  function s3HeapDumpExport(isMat) { location.href = isMat ? '<%= s(HeapDumpExportServlet.buildS3ObjectURL(request, true)) %>' : '<%= s(HeapDumpExportServlet.buildS3ObjectURL(request, false)) %>'; }
<% } %>
</script>

<h2>Heap statistics</h2>
<table border="1" id="stats">
<tr><td>Total size</td><td id="totalSize"><%= s(r.heapStatsResponse.totalCount) %></td></tr>
<tr><td>Objects</td><td id="objectCount"><%= s(r.heapStatsResponse.objectCount) %></td></tr>
<tr><td>Classes</td><td id="classCount"><%= s(r.heapStatsResponse.classCount) %></td></tr>
<tr><td>Threads</td><td id="threadCount"><%= s(r.heapStatsResponse.threadCount) %></td></tr>
<tr><td>Wasted memory</td><td id="wastedMemory"><%= s(r.heapStatsResponse.wastedMemory) %></td></tr>
<% if (r.heapStatsResponse.classLoaders != null) { %><tr><td>Class loaders</td><td><%= s(r.heapStatsResponse.classLoaders) %></td></tr>
<tr><td>GC roots</td><td><%= s(r.heapStatsResponse.gcRoots) %></td></tr>
<tr><td>Compressed object pointers</td><td><%= s(r.heapStatsResponse.compressedObjectPointers) %></td></tr>
<tr><td>Identifier size</td><td><%= s(r.heapStatsResponse.identifierSize) %></td></tr><% } %>
</table>
<% if (r.problems != null) { %><h2>Problems detected</h2><div id="problems"><%= r.problems %></div><% } %>
<% if (r.memLeakSuspects != null) { %><h2>Memory leak suspects</h2><ul><% for (Integer id : r.memLeakSuspects.objectDetails.keySet()) { %>
<li><a href="./heap-report-a-memory-leak.jsp?id=<%= id %>&reportType=matReport<%= y %>"><%= s(r.memLeakSuspects.objectDetails.get(id).title) %></a></li><% } %></ul><% } %>

<h2>Largest objects</h2>
<table border="1" id="largeObjects"><tr><th>Object</th><th>Percentage</th><th>Retained size</th></tr><%= s(r.largeObjectsResponse.largeObjects) %></table>

<h2>Largest classes</h2>
<table border="1" id="largeClasses"><tr><th>Class</th><th>Percentage</th><th>Size</th><th>Objects</th></tr><%= s(r.largeClassesResponse.buildLargeClasses) %></table>

<%
  String[] titles = {"Duplicate strings", "Duplicate objects", "Duplicate primitive arrays", "Inefficient collections",
          "Inefficient object arrays", "Inefficient primitive arrays", "Boxed numbers"};
  SectionResponse[] sections = {r.dStrings, r.dObjects, r.dPrimitiveArrays, r.iCollections, r.iObjectArrays, r.iPrimitiveArrays, r.boxedNumbers};
  String[] ids = {"dStrings", "dObjects", "dPrimitiveArrays", "iCollections", "iObjectArrays", "iPrimitiveArrays", "boxedNumbers"};
  for (int i = 0; i < sections.length; i++) { SectionResponse sec = sections[i]; if (sec == null) continue;
%>
<h2><%= titles[i] %></h2>
<div id="<%= ids[i] %>">
<% if (!sec.isDetected) { %><p>None detected.</p><% } else { %>
<p>Total: <%= s(sec.totalCount) %>, wasted: <%= s(sec.overhead) %></p>
<% if (sec.histogram != null) { %><table border="1"><%= sec.histogram %></table><% } %>
<% if (sec.referencesHistogram != null) { %><table border="1"><%= sec.referencesHistogram %></table><% } %>
<% } %>
</div>
<% } %>

<h2>Object headers</h2>
<p id="objectHeaders"><%= s(r.objectHeaders.headersSize) %> (<%= s(r.objectHeaders.percentage) %>)</p>

<h2>Objects waiting for finalization</h2>
<div id="finalization"><% if (r.finalizationResponse.isHistogram) { %><p>Total: <%= s(r.finalizationResponse.totalCount) %>, size: <%= s(r.finalizationResponse.overhead) %></p>
<table border="1"><%= s(r.finalizationResponse.histogram) %></table><% } else { %><p>None.</p><% } %></div>

<h2>Threads</h2>
<div id="threads"><% if (r.ee.isThreadDumpAvailable) { %><%= s(r.ee.threadReportContent) %>
<p><a href="./heap-report-thread.jsp?<%= r.processor == com.renvalor.heaphero.parser.PowerBroker.Type.MAT_POWER ? "reportType=matReport" : "reportType=heapReport" %><%= y %>">Thread stacks</a></p><% } else { %><p>Thread stacks aren't reported.</p><% } %></div>

<h2>Heap size</h2>
<p id="heapSizeConfig"><%= s(r.ee.heapSizeConfig) %></p>

<h2>System properties</h2>
<% if (r.ee.isSystemPropertiesDetected) { %><table border="1" id="systemProperties"><%= r.ee.systemProperties %></table><% } else { %><p>Not reported in the heap dump.</p><% } %>
</body>
</html>
