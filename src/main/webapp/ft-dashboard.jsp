<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>ThreadTool dashboard</title></head>
<body>
<h1>ThreadTool dashboard</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<% if (user == null) { %><p>Please sign in.</p><% } else { %>
<p>Name: <%= esc(user.getName()) %>, company: <%= esc(user.getEnterprise()) %></p>
<p>API key: <span id="api-key"><%= esc(com.renvalor.common.dashboard.DashboardBuilder.getAPIKey(request)) %></span></p>
<p><a href="./ft-payment-history.jsp">Payment history</a></p>
<% for (com.renvalor.diamondgc.entity.ReportType type : com.renvalor.diamondgc.entity.ReportType.values()) {
     com.renvalor.fastthread.reporter.dashboard.FTReportHTMLBuilder reports = new com.renvalor.fastthread.reporter.dashboard.FTReportHTMLBuilder(user, type, request); %>
<h2><%= type %> reports: <span id="<%= type %>-count"><%= reports.getTotalReportCount() %></span></h2>
<p>Most threads: <%= reports.getMaxThreadCount() %>, most thread groups: <%= reports.getMaxThreadGroup() %>, problems: <span id="<%= type %>-problems"><%= reports.getProblemCount() %></span></p>
<table id="<%= type %>-reports"><tr><th></th><th>Date</th><% if (type == com.renvalor.diamondgc.entity.ReportType.API) { %><th>Origin</th><% } %><th>Report</th><th>Dumps</th><th>Threads</th><th>Groups</th><th>Status</th><th></th></tr>
<%= reports.getReportTable() %></table>
<% } %>
<% } %>
</body>
</html>
