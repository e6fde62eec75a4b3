<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.entity.User, com.renvalor.util.App, com.renvalor.util.CodecUtil, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% User user = (User) session.getAttribute("user"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Receipt</title></head>
<body>
<h1>Receipt</h1>
<% if (user != null) { %><p id="user">Signed in as <%= esc(user.getEmail()) %> - <a href="./logout">Sign out</a></p><% } %>
<% if (request.getAttribute("RS_STATUS") != null) { %><p id="status"><%= request.getAttribute("RS_STATUS") %></p><% } %>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= esc(request.getAttribute("message")) %></p><% } %>
<% com.renvalor.diamondgc.entity.GCBillData bill = null;
   try { bill = new com.renvalor.diamondgc.dao.GCBillDAO().selectBillDataByInvoiceNumber(CodecUtil.base64Decode(request.getParameter("id"))); } catch (Exception e) { } %>
<% if (bill == null) { %><p>No such receipt.</p><% } else { %>
<table id="receipt">
<tr><td>Receipt number</td><td><%= esc(bill.getReceiptNumber()) %></td></tr>
<tr><td>Product</td><td><%= esc(bill.getProduct()) %> <%= esc(bill.getPlanType()) %></td></tr>
<tr><td>Amount</td><td>$<%= bill.getAmount() %></td></tr>
<tr><td>Date</td><td><%= esc(bill.getBillingDate()) %></td></tr>
<tr><td>Card</td><td>**** <%= esc(bill.getLast4Digits()) %></td></tr>
<tr><td>Status</td><td><%= esc(bill.getStatus()) %></td></tr>
</table><% } %>
</body>
</html>
