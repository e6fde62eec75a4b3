<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.diamondgc.entity.*, com.renvalor.diamondgc.reporter.*, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<%
	GCAnalysisResult result = (GCAnalysisResult) session.getAttribute("diamondGCAnalysisResult");
	HTMLBuilders hbs = (HTMLBuilders) session.getAttribute(HTMLBuilders.HTML_BUILDERS);
	if (result == null || hbs == null) { response.sendRedirect("gc-index.jsp"); return; }
	GCLog gcLog = result.getGcLog();
	JVMHeapStats heapStats = result.getJVMHeapStats();
	HTMLGCReporter reporter = new HTMLGCReporter();
	boolean printerFriendly = HTMLGCReporter.isPrinterFriendly(request);
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>GC report - <%= esc(result.getOrignalFileName()) %></title></head>
<body>
<h1>GC log analysis report</h1>
<p>File: <span id="file-name"><%= esc(result.getOrignalFileName()) %></span>, duration: <span id="duration"><%= GCStatsHTMLBuilder.duration(gcLog) %></span>
<% if (!printerFriendly) { %> - <a href="?isPrinterFriendly=true">printer friendly</a><% } %></p>
<% String timeFilter = printerFriendly ? null : new TimeFilterUIOptionsBuilder().buildTimeFilterDropdown(result);
   if (timeFilter != null) { %><ul id="time-filter"><%= timeFilter %></ul><% } %>

<h2>Problems</h2>
<div id="problems">
<% if (Boolean.TRUE.equals(hbs.isHappyFace)) { %><p>No problem detected. <%= HTMLBuilders.HAPPY_FACE %></p><% } %>
<% if (hbs.isMemoryLeak) { %><p><%= HTMLGCReporter.OOM %></p><% } %>
<% if (hbs.isConsecutiveFullGC) { %><p><%= hbs.consecutiveFullGCHTMLBuilder.fireDrillIcon() %> <%= hbs.consecutiveFullGCHTMLBuilder.toContent() %></p><% } %>
<% if (hbs.isLongPause) { %><p><%= hbs.gcDurationHTMLBuilder.toLongPauseIcon() %> <%= hbs.gcDurationHTMLBuilder.toLongPauseContent() %></p><% } %>
<% if (hbs.isThroughputSuffering) { %><p><%= hbs.throughputHTMLBuilder.fireDrillIcon() %> <%= hbs.throughputHTMLBuilder.toThroughputContent() %></p><% } %>
<% if (hbs.isAppWaitingForResources) { %><div><%= hbs.appWaitingHTMLBuilder.fireDrillIcon() %> <%= hbs.appWaitingHTMLBuilder.toTimeAnalysisContent() %></div><% } %>
<% if (hbs.isSysMoreThanUserTime) { %><div><%= hbs.sysMoreUserTimeHTMLBuilder.fireDrillIcon() %> <%= hbs.sysMoreUserTimeHTMLBuilder.toTimeAnalysisContent() %></div><% } %>
<% if (hbs.isMetadataGCThresholdHit) { %><p><%= hbs.metadataThresholdHTMLBuilder.fireDrillIcon() %> <%= hbs.metadataThresholdHTMLBuilder.toContent() %></p><% } %>
<% if (hbs.isEvacuationFailure) { %><p><%= hbs.evacuationFailureIntelligence.fireDrillIcon() %> <%= hbs.evacuationFailureIntelligence.toContent() %></p><% } %>
<% if (hbs.isSafePointFailure) { %><p><%= hbs.safePointIntelligence.fireDrillIcon() %> <%= hbs.safePointIntelligence.toTrimmedErrorContent() %></p><% } %>
<% if (hbs.isAllocationStall) { %><p><%= hbs.allocationStallHTMLBuilder.fireDrillIcon() %> <%= hbs.allocationStallHTMLBuilder.getTrimmedContent() %></p><% } %>
<%= reporter.toFrequentGCContent(result.getIsFrequentFullGC()) %>
<%= reporter.toFrequentGCSolutionContent(result.getFrequentFullGCSolution()) %>
<p><%= hbs.premirumFeatureHTMLBuilder.getContent() %></p>
</div>

<h2>JVM memory size</h2>
<div id="memory"><%= reporter.toJVMHeapStats(heapStats) %></div>

<h2>Key Performance Indicators</h2>
<div id="kpi"><%= KPIHTMLBuilder.kpiContent(result, heapStats, hbs.throughputHTMLBuilder) %></div>

<h2>GC statistics</h2>
<div id="gc-stats">
<%= GCStatsHTMLBuilder.totalGCStats(gcLog, heapStats) %>
<%= GCStatsHTMLBuilder.minorGCStats(gcLog, heapStats, GCStatsHTMLBuilder.minorGCDisplayText(result)) %>
<%= GCStatsHTMLBuilder.fullGCStats(gcLog, heapStats, GCStatsHTMLBuilder.fullGCDisplayText(result)) %>
<%= GCStatsHTMLBuilder.STWStats(gcLog, heapStats) %>
<%= GCStatsHTMLBuilder.gcSubTypesStats(gcLog, heapStats) %>
<% if (heapStats.getPhasesStats() != null) { %><%= GCStatsHTMLBuilder.phasesDetails(result) %><% } %>
<%= GCStatsHTMLBuilder.androidEventsDetails(gcLog, heapStats) %>
<%= GCStatsHTMLBuilder.memoryStats(gcLog, heapStats, hbs.throughputHTMLBuilder) %>
</div>

<h2>GC pause duration</h2>
<div id="gc-duration"><%= hbs.gcDurationHTMLBuilder.toGCDurationSummary() %></div>
<p id="gc-duration-message"></p>

<h2>GC causes</h2>
<div id="gc-causes"><%= new GCCauseHTMLBuilder().toFailureStats(result) %></div>

<h2>Tenuring summary</h2>
<div id="tenuring"><%= TenuringSummaryHTMLBuilder.toAgeData(gcLog) %></div>

<h2>JVM arguments</h2>
<div id="flags"><%= HTMLGCReporter.getCommandLineString(gcLog) != null ? HTMLGCReporter.getCommandLineString(gcLog) : "" %></div>

<% if (!printerFriendly) { %>
<h2>Graph data</h2>
<pre id="chartContainerHeapAfterGC">[<%= WebJSONBuilder.toHeapUsageJSON(gcLog, false, BytesFormatter.preferedFormat(heapStats), heapStats) %>]</pre>
<pre id="chartContainerHeapBeforeGC">[<%= WebJSONBuilder.toHeapUsageJSON(gcLog, true, BytesFormatter.preferedFormat(heapStats), heapStats) %>]</pre>
<pre id="chartContainerGCDuration">[<%= reporter.toGCDurationJSON(gcLog, heapStats, null, hbs.tu) %>]</pre>
<% } %>
<script>
  // the stored log of this report, as /myGCReport and /gcDurationCompute read it (p)
  var reportPath = '<%= com.renvalor.util.CodecUtil.base64Encode(result.getArchivedfilePath()) %>';
  // the interval takes digits and one decimal point
  function numberValidation(event, value) { return /[0-9]/.test(event.key) || (event.key == '.' && value.indexOf('.') < 0); }
  // regroups the GC pause durations by the interval and unit of the table's header (input#duration, as the span above has that id too)
  function getGCTimeDuration() {
    document.getElementById('rolling').style.display = '';
    var params = new URLSearchParams({p: reportPath, i: document.querySelector('input#duration').value, tu: document.getElementById('timeUnits').value});
    fetch('./gcDurationCompute', {method: 'POST', body: params}).then(function (r) { return r.text(); }).then(function (text) {
      var json = null;
      try { json = JSON.parse(text); } catch (e) { }
      if (json) { document.getElementById('gc-duration').innerHTML = json.tableContents; document.getElementById('gc-duration-message').textContent = ''; }
      else { document.getElementById('rolling').style.display = 'none'; document.getElementById('gc-duration-message').textContent = text; }
    });
  }
  // re-opens the report on the last part of the log only, e.g. '2 hr'
  function apply(beforeEndTime) {
    window.location = './my-gc-report.jsp?p=' + reportPath + '&beforeEndTime=' + encodeURIComponent(beforeEndTime);
  }
</script>
</body>
</html>
