<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.ycrash.report.M3LandingPageHTMLBuilder"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Monitoring</title></head>
<body>
	<h1>Continuous monitoring: <span id="app"><%= org.jsoup.nodes.Entities.escape(String.valueOf(request.getParameter("app"))) %></span></h1>
	<form id="range">
		<input type="hidden" name="app" value="<%= org.jsoup.nodes.Entities.escape(String.valueOf(request.getParameter("app"))) %>">
		From <input name="startDate" value="<%= M3LandingPageHTMLBuilder.getTimeStamp(60, Boolean.FALSE) %>">
		to <input name="endDate" value="<%= M3LandingPageHTMLBuilder.getTimeStamp(0, Boolean.FALSE) %>">
		<input type="hidden" name="page" value="1"><input type="hidden" name="limit" value="10">
		<button type="submit">Show</button>
	</form>
	<div id="metrics"></div>
	<h2>Average throughput (%)</h2>
	<pre id="throughputChart"></pre>
	<script>
		function loadTable(page) {
			var form = document.getElementById("range");
			form.page.value = page;
			fetch("yc-m3-dashboard-app?" + new URLSearchParams(new FormData(form))).then(function (r) { return r.json(); }).then(function (data) {
				document.getElementById("metrics").innerHTML = data.metricsTable;
				// each series as plain text in its cell: the key is "chart" and the cell's id
				Object.keys(data.dataMetrics).forEach(function (key) {
					document.getElementById(key.substring("chart".length)).textContent = JSON.stringify(data.dataMetrics[key]);
				});
				document.getElementById("throughputChart").textContent = JSON.stringify(data.throughPutAvgDataPoints);
			});
		}
		function loadPrevPage() { var form = document.getElementById("range"); loadTable(Math.max(1, Number(form.page.value) - 1)); }
		function loadNextPage() { var form = document.getElementById("range"); loadTable(Number(form.page.value) + 1); }
		function m3Actions(jvm) {
			var form = document.getElementById("range");
			location = "yc-m3-actions?JVM=" + encodeURIComponent(jvm) + "&app=" + encodeURIComponent(form.app.value)
				+ "&ts=" + encodeURIComponent(form.startDate.value + "to" + form.endDate.value);
		}
		document.getElementById("range").addEventListener("submit", function (e) { e.preventDefault(); loadTable(1); });
		loadTable(1);
	</script>
</body>
</html>
