<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta http-equiv="refresh" content="30"><title>Heap analysis in progress</title></head>
<body>
	<p>The heap dump of this incident is being analysed. This page reloads every 30 seconds.</p>
	<p><a href="yc-report.jsp?<%= org.jsoup.nodes.Entities.escape(String.valueOf(request.getQueryString())) %>">Back to the incident report</a></p>
</body>
</html>
