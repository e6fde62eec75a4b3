<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Analyzing heap dump</title></head>
<body>
<p id="progress">Analyzing your heap dump, please wait...</p>
<script>
  var key = new URLSearchParams(location.search).get('key') || '';
  fetch('./heap-dump-s3-process?p=' + encodeURIComponent(btoa(unescape(encodeURIComponent(key)))), {method: 'POST', credentials: 'same-origin'})
    .then(function (response) { return response.text(); })
    .then(function (url) { location.href = url.trim(); });
</script>
</body>
</html>
