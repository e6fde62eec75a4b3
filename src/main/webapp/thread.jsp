<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.fastthread.entity.*, com.renvalor.fastthread.reporter.*, com.renvalor.fastthread.util.ThreadUtil, com.renvalor.util.CodecUtil"%>
<% int dumpId = 1;
   try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
   AnalysisResult result = FastThreadHTMLReporter.getResult(session, dumpId);
   FThread thread = null;
   try { thread = ThreadUtil.findThread(result.getThreadDump(), CodecUtil.base64Decode(request.getParameter("tId"))); } catch (Exception e) { } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Thread</title></head>
<body>
<% if (thread == null) { %><p id="not-found">Thread not found in the report of this session.</p>
<% } else { %>
<%= FastThreadHTMLReporter.getProblemStatement(result, null, request) %>
<div id="thread"><%= Beautician.pretty(thread) %></div>
<% } %>
</body>
</html>
