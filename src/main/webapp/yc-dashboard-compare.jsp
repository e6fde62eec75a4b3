<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Compare incidents</title></head>
<body>
	<h1>Compare two incidents</h1>
	<form action="yc-compare" method="post">
		<p>Baseline report URL <input name="baseline" size="100"></p>
		<p>Benchmark report URL <input name="benchmark" size="100"></p>
		<button type="submit">Compare</button>
	</form>
</body>
</html>
