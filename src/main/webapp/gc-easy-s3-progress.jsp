<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.fastthread.reporter.Beautician"%>
<%-- Where the storage upload form returns (success_action_redirect): hands the object key to the S3 process servlet, then opens the page it answers with. --%>
<% String key = request.getParameter("key"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Analyzing your GC log</title></head>
<body>
<p id="progress">Analyzing your GC log...</p>
<% if (key != null) { %>
<input type="hidden" id="key" value="<%= Beautician.escapeHTMLEntities(key) %>">
<script>
fetch('./diamondGCS3Process', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'},
  body: 'key=' + encodeURIComponent(document.getElementById('key').value)})
  .then(function (r) { return r.text(); }).then(function (url) { window.location = url; });
</script>
<% } else { %><p>No uploaded file. <a href="./gc-index.jsp">Upload a GC log</a></p><% } %>
</body>
</html>
