<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.util.CodecUtil"%>
<%-- Step 2 of a local upload: hands the uploaded file to /diamondGCProcess, then opens the page it answers with. --%>
<% String filePath = (String) session.getAttribute("filePath"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Analyzing your GC log</title></head>
<body>
<p id="progress">Analyzing your GC log...</p>
<% if (filePath != null) { %>
<script>
fetch('./diamondGCProcess', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'},
  body: 'isRawUpload=t&p=' + encodeURIComponent('<%= CodecUtil.base64Encode(filePath) %>')})
  .then(function (r) { return r.text(); }).then(function (url) { window.location = url; });
</script>
<% } else { %><p>No uploaded file. <a href="./gc-index.jsp">Upload a GC log</a></p><% } %>
</body>
</html>
