<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Compare incidents</title></head>
<body>
	<h1>Compare two incidents</h1>
	<form id="month">
		Year <input name="year" size="4"> Month <input name="month" size="2"> OU <input name="ou">
		<button type="submit">Show</button>
	</form>
	<form action="yc-compare" method="post">
		<p>Baseline report URL <input name="baseline" id="baseline" size="100"></p>
		<table id="baseline-calendar"></table>
		<p>Benchmark report URL <input name="benchmark" id="benchmark" size="100"></p>
		<table id="benchmark-calendar"></table>
		<button type="submit">Compare</button>
	</form>
	<script>
		// one month calendar per report URL, the calendar's page being the input's id
		function load(form) {
			["baseline", "benchmark"].forEach(function (page) {
				var parameters = new URLSearchParams(new FormData(form));
				parameters.set("page", page);
				fetch("yc-dashboard-calendar?" + parameters).then(function (r) { return r.json(); }).then(function (data) {
					var calendar = document.getElementById(page + "-calendar");
					calendar.innerHTML = data.calendar;
					calendar.querySelectorAll(".incidents-hover").forEach(function (list) { list.hidden = true; });
				});
			});
		}
		// a day's cell shows that day's incidents
		function showURL(event, i, page) {
			document.querySelectorAll("#" + page + "-calendar .incidents-hover").forEach(function (list) { list.hidden = list.id !== page + "-incidents-hover" + i; });
		}
		// an incident picked in a calendar becomes the URL of that calendar's input
		function setURL(url, id) { document.getElementById(id).value = url; }
		document.getElementById("month").addEventListener("submit", function (e) { e.preventDefault(); load(e.target); });
		load(document.getElementById("month"));
	</script>
</body>
</html>
