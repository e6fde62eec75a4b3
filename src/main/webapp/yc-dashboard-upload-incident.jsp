<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Upload a capture</title></head>
<body>
	<h1>Upload a capture bundle</h1>
	<form id="upload" enctype="multipart/form-data">
		<input type="hidden" name="yc-csrf-token" value="<%= session.getId() %>">
		<p>Bundle (zip of the agent's files) <input type="file" name="bundleFile"></p>
		<p>Application name <input name="appName"> Tags <input name="tags"></p>
		<button type="submit">Upload</button>
	</form>
	<p id="result"></p>
	<script>
		document.getElementById("upload").addEventListener("submit", function (e) {
			e.preventDefault();
			fetch("yc-bundle-upload", {method: "POST", body: new FormData(e.target)}).then(function (r) { return r.json(); }).then(function (data) {
				document.getElementById("result").innerHTML = data.status ? "<a href='" + data.results + "'>Incident report</a>" : data.message;
			});
		});
	</script>
</body>
</html>
