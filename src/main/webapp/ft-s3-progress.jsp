<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Analyzing thread dumps</title></head>
<body>
<p id="progress">Analyzing your thread dumps, please wait...</p>
<script>
  // Each stored file's key goes to the session's file list, then the files are analysed.
  var received = new URLSearchParams(location.search).getAll('key').reduce(function (previous, key) {
    return previous.then(function () { return fetch('./ftS3FilePathReceiver?key=' + encodeURIComponent(key), {method: 'POST', credentials: 'same-origin'}); });
  }, Promise.resolve());
  received.then(function () { return fetch('./fastthreadS3Process', {method: 'POST', credentials: 'same-origin'}); })
    .then(function (response) { return response.text(); })
    .then(function (url) { location.href = url.trim(); });
</script>
</body>
</html>
