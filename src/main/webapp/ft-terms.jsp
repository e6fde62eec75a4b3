<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Terms</title></head>
<body>
<h1>Terms of use</h1>
<p>The thread dumps you upload are stored to build and share your reports.</p>
</body>
</html>
