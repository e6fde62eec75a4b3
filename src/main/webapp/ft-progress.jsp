<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Analyzing thread dumps</title></head>
<body>
<p id="progress">Analyzing your thread dumps, please wait...</p>
<script>
  fetch('./fastthreadProcess', {method: 'POST', credentials: 'same-origin'})
    .then(function (response) { return response.text(); })
    .then(function (url) { location.href = url.trim(); });
</script>
</body>
</html>
