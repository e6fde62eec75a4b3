<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Analyzing heap dump</title></head>
<body>
<p id="progress">Analyzing your heap dump, please wait...</p>
<script>
  fetch('./heap-dump-process', {method: 'POST', credentials: 'same-origin'})
    .then(function (response) { return response.ok ? response.text() : './heap-error.jsp'; })
    .then(function (url) { location.href = url.trim(); });
</script>
</body>
</html>
