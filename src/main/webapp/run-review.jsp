<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.runmetrics.entity.RunReviewsModel, com.renvalor.runmetrics.entity.RunReview, com.renvalor.fastthread.reporter.Beautician"%>
<%! private static String esc(Object value) { return value == null ? "" : Beautician.escapeHTMLEntities(value.toString()); } %>
<% RunReviewsModel m = (RunReviewsModel) session.getAttribute("RunReviewsModel"); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Run report ratings</title></head>
<body>
<h1>Ratings of run reports</h1>
<% if (m == null) { %><p id="err">No ratings yet.</p><% } else { %>
<table border="1" id="ratings">
<tr><td>5 stars</td><td id="star5"><%= m.getStarRating5() %></td></tr>
<tr><td>4 stars</td><td id="star4"><%= m.getStarRating4() %></td></tr>
<tr><td>3 stars</td><td id="star3"><%= m.getStarRating3() %></td></tr>
<tr><td>2 stars</td><td id="star2"><%= m.getStarRating2() %></td></tr>
<tr><td>1 star</td><td id="star1"><%= m.getStarRating1() %></td></tr>
</table>
<h2>Comments</h2>
<% if (m.getReviewsWithComment() != null) for (RunReview r : m.getReviewsWithComment()) { %>
<p><%= r.getStarRating() %> stars <%= r.presentablName() %>: <%= esc(r.getComment()) %></p>
<% } %>
<% } %>
</body>
</html>
