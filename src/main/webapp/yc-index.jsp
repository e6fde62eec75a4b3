<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Incidents</title></head>
<body>
	<h1>Incidents</h1>
	<ul>
		<li><a href="yc-dashboard-calendar.jsp">Calendar of incidents</a></li>
		<li><a href="yc-dashboard-recent.jsp">Recent incidents</a></li>
		<li><a href="yc-dashboard-compare.jsp">Compare two incidents</a></li>
		<li><a href="yc-dashboard-upload-incident.jsp">Upload a capture bundle</a></li>
		<li><a href="yc-dashboard-notification.jsp">Notifications</a></li>
		<li><a href="yc-dashboard-tools.jsp">Tools</a></li>
	</ul>
	<p>The capture agent sends its artifacts to <code>/yc-receiver</code> and closes a capture with <code>/yc-fin</code>.</p>
</body>
</html>
