<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>GCTool dashboard</title></head>
<body>
<h1>GCTool dashboard</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<% if (user == null) { %><p>Please sign in.</p><% } else { %>
<p>Name: <%= esc(user.getName()) %>, company: <%= esc(user.getEnterprise()) %></p>
<p>API key: <span id="api-key"><%= esc(com.renvalor.common.dashboard.DashboardBuilder.getAPIKey(request)) %></span></p>
<p><a href="./gc-payment-history.jsp">Payment history</a></p>
<% com.renvalor.diamondgc.reporter.dashboard.GCReportHTMLBuilder gcReports = new com.renvalor.diamondgc.reporter.dashboard.GCReportHTMLBuilder(user, com.renvalor.diamondgc.entity.ReportType.WEB, request); %>
<h2>Your GC reports (<span id="report-count"><%= gcReports.getTotalReportCount() %></span>)</h2>
<table id="gc-reports"><tr><th>Date</th><th>Report</th><th>Throughput</th><th>Avg pause</th><th>Max pause</th><th>Problems</th></tr>
<%= gcReports.getReportTable() %></table>
<% } %>
</body>
</html>
