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
	<ul id="notification-list-modal"></ul>
	<script>
		function post(parameters) {
			fetch("yc-notification", {method: "POST", body: new URLSearchParams(parameters)}).then(function (r) { return r.text(); }).then(function (text) {
				if (text === "success") { location.reload(); } else { document.getElementById("result").innerHTML = text; }
			});
		}
		// the toggle's data-report-id is the status it switches the rule to
		function performCRUD(operation, id, activeElement) {
			post({operation: operation, id: id, isActive: document.querySelector(activeElement).getAttribute("data-report-id")});
		}
		function deleteNotification(id) { post({operation: "DELETE", id: id}); }
		// every e-mail of the rule, for its "+N more" link
		function createEmails(emails) {
			var list = document.getElementById("notification-list-modal");
			list.innerHTML = "";
			emails.replace(/^\[|\]$/g, "").split(", ").forEach(function (email) { list.appendChild(document.createElement("li")).textContent = email; });
		}
		// emails come as the list's text, "[a@x, b@y]"
		function editNotification(id, host, app, emails, activeElement) {
			var form = document.getElementById("rule");
			form.operation.value = "UPDATE"; form.host.value = host; form.app.value = app; form.emails.value = emails.replace(/^\[|\]$/g, "");
			form.dataset.id = id;
			form.dataset.active = document.querySelector(activeElement).getAttribute("data-report-id") === "true" ? "false" : "true";
		}
		document.getElementById("rule").addEventListener("submit", function (e) {
			e.preventDefault();
			var parameters = Object.fromEntries(new FormData(e.target));
			if (e.target.dataset.id) { parameters.id = e.target.dataset.id; parameters.isActive = e.target.dataset.active; }
			post(parameters);
		});
	</script>
</body>
</html>
