<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="com.renvalor.ycrash.dao.NotificationLSDAO, com.renvalor.ycrash.ui.DashboardNotificationHTMLBuilder"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Notifications</title></head>
<body>
	<h1>Notifications</h1>
	<form id="rule">
		<input type="hidden" name="operation" value="CREATE">
		Host <input name="host"> Application <input name="app"> Emails <input name="emails" size="60">
		<button type="submit">Add</button>
	</form>
	<p id="result"></p>
	<div id="rules"><%= DashboardNotificationHTMLBuilder.buildNotificationPanels(new NotificationLSDAO().selectAll()) %></div>
	<script>
		function performCRUD(parameters) {
			fetch("yc-notification", {method: "POST", body: new URLSearchParams(parameters)}).then(function (r) { return r.text(); }).then(function (text) {
				if (text === "success") { location.reload(); } else { document.getElementById("result").innerHTML = text; }
			});
		}
		function deleteNotification(id) { performCRUD({operation: "DELETE", id: id}); }
		function editNotification(id, host, app, emails, activeElement) {
			var form = document.getElementById("rule");
			form.operation.value = "UPDATE"; form.host.value = host; form.app.value = app; form.emails.value = emails;
			form.dataset.id = id;
		}
		document.getElementById("rule").addEventListener("submit", function (e) {
			e.preventDefault();
			var parameters = Object.fromEntries(new FormData(e.target));
			if (e.target.dataset.id) { parameters.id = e.target.dataset.id; parameters.isActive = "true"; }
			performCRUD(parameters);
		});
	</script>
</body>
</html>
