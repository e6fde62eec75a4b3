<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%-- A shared report link: re-runs the analysis of the stored log through /myGCReport (same query), then opens the page it answers with. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Opening the GC report</title></head>
<body>
<p id="progress">Opening the GC report...</p>
<script>
var query = window.location.search;
fetch('./myGCReport' + query, {method: 'POST'}).then(function (r) { return r.text(); }).then(function (url) {
  window.location = url + (url.indexOf('diamondgc-report.jsp') >= 0 && query.indexOf('isPrinterFriendly=true') >= 0 ? '?isPrinterFriendly=true' : '');
});
</script>
</body>
</html>
