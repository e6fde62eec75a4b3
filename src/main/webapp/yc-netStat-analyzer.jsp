<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>netstat analyzer</title></head>
<body>
	<h1>netstat analyzer</h1>
	<form id="analyze">
		<p>API key <input name="apiKey" size="40"></p>
		<p>Paste the netstat output (netstat -an):</p>
		<textarea name="content" rows="20" cols="120"></textarea>
		<p><button type="submit">Analyze</button></p>
	</form>
	<p id="result"></p>
	<script>
		// the data is stored under the key's organisation unit ("<ou>@<key>"); a key without one uses the default unit
		function ouParameter(apiKey) { return apiKey.indexOf("@") > 0 ? "&ou=" + encodeURIComponent(apiKey.split("@")[0]) : ""; }
		document.getElementById("analyze").addEventListener("submit", function (e) {
			e.preventDefault();
			var path = "analyzer/" + Date.now() + "-" + Math.floor(Math.random() * 1e6);
			var parameters = new URLSearchParams({apiKey: e.target.apiKey.value, dt: "ns", path: path});
			fetch("yc-receiver?" + parameters, {method: "POST", body: e.target.content.value}).then(function (r) { return r.text(); }).then(function (text) {
				document.getElementById("result").innerHTML = text === "true"
					? "<a href='yc-report-netStat-public.jsp?path=" + encodeURIComponent(path) + ouParameter(e.target.apiKey.value) + "'>Report</a>" : text;
			});
		});
	</script>
</body>
</html>
