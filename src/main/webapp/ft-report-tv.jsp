<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.fastthread.entity.MultiDumpAnalysisResult, com.renvalor.fastthread.reporter.*"%>
<% MultiDumpAnalysisResult result = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Threads per dump</title></head>
<body>
<h1>Threads per dump</h1>
<% if (result == null) { %><p id="expired">The report is no longer in your session.</p>
<% } else { %><%@ include file="/WEB-INF/ft-search.jspf" %>
<div id="table-view"><%= TableViewHTMLBuilder.buildTableView(result, ThreadResourcesConsumptionHTMLBuilder.RecordCount.ALL_RECORDS, request) %></div><% } %>
</body>
</html>
