<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.reporter.*, com.renvalor.fastthread.util.ProblemPrinter"%>
<% int dumpId = 1;
   try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
   AnalysisResult result = FastThreadHTMLReporter.getResult(session, dumpId);
   StringBuilder table = result == null ? null : ThreadResourcesConsumptionHTMLBuilder.toTableContent(result.getThreadDump().getThreads(), dumpId,
           ThreadResourcesConsumptionHTMLBuilder.RecordCount.ALL_RECORDS, new ProblemPrinter(true), request); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>CPU and memory by thread</title></head>
<body>
<h1>CPU and memory by thread</h1>
<div id="consumption"><%= table == null || table.length() == 0 ? "No top -H data came with this thread dump." : table %></div>
<p><a href="./ft-thread-report.jsp?dumpId=<%= dumpId %>">Back to the report</a></p>
<%@ include file="/WEB-INF/ft-consumption-sort.jspf" %>
</body>
</html>
