<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>ThreadTool</title></head>
<body>
<h1>ThreadTool</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<% String a = CodecUtil.base64Encode(App.FAST_THREAD.toString()); %>
<form method="post" action="./signin"><h2>Sign in</h2>
  <input name="emailId" placeholder="E-mail"> <input name="password" type="password" placeholder="Password">
  <label><input name="rememberMe" type="checkbox" value="true"> Remember me</label>
  <input type="hidden" name="a" value="<%= a %>"> <button>Sign in</button></form>
<form method="post" action="./signup"><h2>Sign up</h2>
  <input name="name" placeholder="Name"> <input name="emailId" placeholder="E-mail"> <input name="password" type="password" placeholder="Password">
  <input name="companyName" placeholder="Company"> <label><input name="terms" type="checkbox" value="true"> I accept the terms</label>
  <input type="hidden" name="a" value="<%= a %>"> <button>Sign up</button></form>
<form method="post" action="./forgot-password"><h2>Forgot password</h2>
  <input name="emailid" placeholder="E-mail"> <input type="hidden" name="a" value="<%= a %>"> <button>Send reset link</button></form>
<h2>Analyze thread dumps</h2>
<% if (request.getParameter("err") != null) { %><p id="err">Please choose a thread dump file to upload.</p><% } %>
<%= com.renvalor.fastthread.ui.FTUploadWidgetBuilder.buildUploadPanel(request) %>
<%= com.renvalor.fastthread.ui.FTUploadWidgetBuilder.buildRawUpload(request) %>
<input type="hidden" id="apiKey" value="<%= esc(com.renvalor.fastthread.ui.FTUploadWidgetBuilder.setAPIKeyInSession(request)) %>">
<p id="raw-result"></p>
<script>
  function preSubmitCall() { return true; }
  function keydown(event) { }
  function apiUpload(unused) {
    fetch('./ft-web-api?apiKey=' + encodeURIComponent(document.getElementById('apiKey').value), {method: 'POST', body: document.getElementById('ftLog').value})
      .then(function (r) { return r.json(); })
      .then(function (json) { if (json.webReport) { window.location = json.webReport; } else { document.getElementById('raw-result').textContent = JSON.stringify(json); } });
  }
  function addInput(id) { var input = document.createElement('input'); input.type = 'file'; input.name = 'fileInputs[]'; document.getElementById(id).appendChild(input); }
</script>
<% String s3UploadURL = com.renvalor.util.StorageConfigurations.endPointURL() + "/" + com.renvalor.fastthread.util.FTS3FormBuilder.BUCKET_NAME, s3ProgressPage = "ft-s3-progress.jsp"; %>
<%@ include file="/WEB-INF/s3-upload.jspf" %>
</body>
</html>
