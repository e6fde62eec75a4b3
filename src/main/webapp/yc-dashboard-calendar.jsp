<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Calendar of incidents</title></head>
<body>
	<h1>Calendar of incidents</h1>
	<form id="month">
		Year <input name="year" size="4"> Month <input name="month" size="2"> OU <input name="ou">
		<button type="submit">Show</button>
	</form>
	<p id="figures"></p>
	<table id="calendar"></table>
	<h2>Day <span id="day"></span></h2>
	<ul id="events"></ul>
	<%@ include file="WEB-INF/yc-tags-list.jspf" %>
	<script>
		function load(form) {
			var parameters = new URLSearchParams(new FormData(form));
			parameters.set("page", "calendar");
			fetch("yc-dashboard-calendar?" + parameters).then(function (r) { return r.json(); }).then(function (data) {
				document.getElementById("calendar").innerHTML = data.calendar;
				document.getElementById("figures").textContent = "Incidents: " + data.totalIncidents + ", applications: " + data.appCount
					+ ", devices: " + data.deviceCount + ", with errors: " + data.errorReportsCount;
			});
		}
		function buildTimeline(year, month, date) {
			var form = new FormData(document.getElementById("month"));
			var parameters = new URLSearchParams({year: year, month: month, date: date, ou: form.get("ou"), page: "calendar"});
			fetch("yc-calendar-timeline?" + parameters).then(function (r) { return r.json(); }).then(function (data) {
				document.getElementById("day").textContent = data.day;
				document.getElementById("events").innerHTML = data.events;
			});
		}
		document.getElementById("month").addEventListener("submit", function (e) { e.preventDefault(); load(e.target); });
		load(document.getElementById("month"));
	</script>
</body>
</html>
