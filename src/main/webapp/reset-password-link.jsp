<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Reset your password</title></head>
<body>
<h1>Reset your password</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<form method="post" action="./reset-password">
  <input name="password" type="password" placeholder="New password"> <input name="confirm_password" type="password" placeholder="Confirm password">
  <input type="hidden" name="userId" value="<%= esc(request.getParameter("id")) %>"> <input type="hidden" name="key" value="<%= esc(request.getParameter("key")) %>">
  <input type="hidden" name="a" value="<%= esc(request.getParameter("a")) %>"> <button>Reset password</button></form>
<p id="confirmation"></p>
<script>
  // The reset answer is shown as the confirmation; its sign-in link closes it on the way to the sign-in form.
  document.querySelector('form').addEventListener('submit', function (e) {
    e.preventDefault();
    fetch('./reset-password', {method: 'POST', body: new URLSearchParams(new FormData(e.target))})
      .then(function (r) { return r.text(); })
      .then(function (text) { document.getElementById('confirmation').innerHTML = text; });
  });
  function closeConfirmationModal() { document.getElementById('confirmation').hidden = true; }
</script>
</body>
</html>
