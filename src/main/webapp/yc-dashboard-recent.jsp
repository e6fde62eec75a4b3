<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Recent incidents</title></head>
<body>
	<h1>Recent incidents</h1>
	<form id="search">
		From <input name="startDate" placeholder="yyyy-MM-dd"> to <input name="endDate" placeholder="yyyy-MM-dd">
		Search <input name="appName"> OU <input name="ou">
		<button type="submit">Search</button>
		<button type="button" onclick="location = 'yc-recent-incidents-export?' + new URLSearchParams(new FormData(this.form))">Export CSV</button>
	</form>
	<p id="count"></p>
	<div id="incidents"></div>
	<%@ include file="WEB-INF/yc-tags-list.jspf" %>
	<script>
		function search(form) {
			fetch("yc-recent-incidents?" + new URLSearchParams(new FormData(form))).then(function (r) { return r.json(); }).then(function (data) {
				document.getElementById("count").textContent = data.totalIncidentsCount + " incident(s)";
				document.getElementById("incidents").innerHTML = data.incidentPanels;
			});
		}
		document.getElementById("search").addEventListener("submit", function (e) { e.preventDefault(); search(e.target); });
		search(document.getElementById("search"));
	</script>
</body>
</html>
