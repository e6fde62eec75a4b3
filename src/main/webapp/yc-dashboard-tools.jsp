<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Tools</title></head>
<body>
	<h1>Tools</h1>
	<ul>
		<li><a href="yc-top-analyzer.jsp">top analyzer</a></li>
		<li><a href="yc-netStat-analyzer.jsp">netstat analyzer</a></li>
		<li><a href="yc-dashboard-compare.jsp">Compare two incidents</a></li>
	</ul>
	<h2>Capture on demand</h2>
	<form id="capture">
		Protocol <input name="protocol" value="http"> Host <input name="host"> Port <input name="port"> Process <input name="token">
		<button type="submit">Capture</button>
	</form>
	<p id="captureResult"></p>
	<script>
		document.getElementById("capture").addEventListener("submit", function (e) {
			e.preventDefault();
			fetch("yc-remote-capture", {method: "POST", headers: {"yc-csrf-token": "<%= session.getId() %>"}, body: new URLSearchParams(new FormData(e.target))})
				.then(function (r) { return r.json(); }).then(function (data) {
					document.getElementById("captureResult").textContent = data.message + (data.results ? ": " + data.results : "");
				});
		});
	</script>
</body>
</html>
