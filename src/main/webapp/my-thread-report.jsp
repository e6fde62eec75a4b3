<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.fastthread.reporter.Beautician"%>
<%-- A shared report: the files named by p are analysed again, without saving a new report. --%>
<% String p = request.getParameter("p") == null ? "" : request.getParameter("p"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Thread dump report</title></head>
<body>
<p id="progress">Opening the shared report, please wait...</p>
<script>
  fetch('./fastthreadS3Process?isSharedReport=t&p=' + encodeURIComponent('<%= Beautician.escapeHTMLEntities(p).replace("'", "") %>'), {method: 'POST', credentials: 'same-origin'})
    .then(function (response) { return response.text(); })
    .then(function (url) { location.href = url.trim(); });
</script>
</body>
</html>
