<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.heaphero.reporter.ResponseExtractor, com.renvalor.heaphero.entity.ProblemType, com.renvalor.heaphero.entity.ReferenceChain"%>
<% String err = ResponseExtractor.isTypeRefRequestValid(request); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Reference chain</title></head>
<body>
<% if (err != null) { %><p id="err"><%= err %></p><% } else {
  ReferenceChain chain = ResponseExtractor.getWebResponse(request).summariesMap
          .get(ProblemType.fromText(request.getParameter("type"))).get(ResponseExtractor.getRequestId(request)); %>
<h1>Who holds these objects?</h1>
<p id="chain"><%= chain.chain %></p>
<p><%= chain.nObjects %> objects, <%= chain.size %></p>
<% } %>
</body>
</html>
