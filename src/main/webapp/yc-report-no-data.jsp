<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%
	String dumpType = "gc".equals(request.getParameter("dumpType")) ? "GC log" : "td".equals(request.getParameter("dumpType")) ? "thread dump" : "heap dump";
	Object fault = session.getAttribute("faultDetails");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>No data</title></head>
<body>
<% if ("t".equals(request.getParameter("fault"))) { %>
	<p>The <%= dumpType %> of this incident could not be analysed.</p>
	<% if (fault != null) { %><p><%= org.jsoup.nodes.Entities.escape(fault.toString()) %></p><% } %>
<% } else { %>
	<p>No <%= dumpType %> was captured for this incident.</p>
<% } %>
</body>
</html>
