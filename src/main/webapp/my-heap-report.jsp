<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- A shared heap report: the saved report named by p (base64 of its path) is opened again. --%>
<% String p = request.getParameter("p") == null ? "" : request.getParameter("p").replaceAll("[^A-Za-z0-9+/=_-]", ""); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Heap dump report</title></head>
<body>
<p id="progress">Opening the shared report, please wait...</p>
<script>
  fetch('./my-heap-report?p=' + encodeURIComponent('<%= p %>'), {method: 'POST', credentials: 'same-origin'})
    .then(function (response) { return response.text(); })
    .then(function (url) { location.href = url.trim(); });
</script>
</body>
</html>
