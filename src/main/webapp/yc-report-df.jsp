<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.ycrash.orchestrator.ReportBuilder, com.renvalor.ycrash.report.StorageHTMLBuilder"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Disk usage</title></head>
<body>
	<h1>Disk usage</h1>
	<table>
		<tr><th>File system</th><th>Usage</th></tr>
		<%= StorageHTMLBuilder.buildDFTableRows(ReportBuilder.doDFAnalysis(request)) %>
	</table>
</body>
</html>
