<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>ThreadTool payment history</title></head>
<body>
<h1>ThreadTool payment history</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<% if (user == null) { %><p>Please sign in.</p><% } else { com.renvalor.common.payment.PaymentHistoryBuilder history = new com.renvalor.common.payment.PaymentHistoryBuilder(request, response, App.FAST_THREAD); %>
<div id="plan-status"><%= history.buildPlanStatus() %></div>
<p id="plan-change"><%= history.getUpgradeDowngradeBtn(App.FAST_THREAD) %></p>
<div id="bills"><%= history.buildTbl(request, App.FAST_THREAD) %></div>
<form method="post" action="./updatecard"><input name="stripeToken" placeholder="Card token"> <input type="hidden" name="a" value="<%= CodecUtil.base64Encode(App.FAST_THREAD.toString()) %>"> <button>Update card</button></form>
<% } %>
<% App planApp = App.FAST_THREAD; %>
<%@ include file="/WEB-INF/plan-change.jspf" %>
</body>
</html>
