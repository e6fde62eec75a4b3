<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>HeapTool</title></head>
<body>
<h1>Analyze a heap dump</h1>
<% if (request.getParameter("err") != null) { %><p id="err">Please choose a heap dump file to upload.</p><% } %>
<form method="post" action="./heap-dump-upload" enctype="multipart/form-data">
  <input type="file" name="upload"> <button>Analyze</button>
</form>
<p><a href="./heap-s3-index.jsp">Upload a large heap dump straight to storage</a></p>
</body>
</html>
