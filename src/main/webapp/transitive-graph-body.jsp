<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*, com.renvalor.fastthread.entity.*, com.renvalor.fastthread.reporter.*, com.renvalor.framework.tree.*"%>
<% int dumpId = 1;
   try { dumpId = Integer.parseInt(request.getParameter("dumpId")); } catch (Exception e) { }
   AnalysisResult result = FastThreadHTMLReporter.getResult(session, dumpId);
   List<Node<FThread>> tree = null;
   if (result != null && result.getTransitiveLocks() != null) {
       for (Node<FThread> root : result.getTransitiveLocks()) {
           if (String.valueOf(root.getId()).equals(request.getParameter("nId"))) tree = new DepthFirstTraverser<FThread>().traverseAndGetNodes(root);
       }
   } %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Blocked threads</title></head>
<body>
<% if (tree == null) { %><p id="not-found">No such blocking graph in the report of this session.</p>
<% } else { %>
<h1>Threads blocked by <%= Beautician.escapeHTMLEntities(tree.get(0).getEntity().getName()) %></h1>
<ul id="graph">
<% for (Node<FThread> node : tree) { %><li style="margin-left: <%= node.getLevel() * 30 %>px"><%= Beautician.escapeHTMLEntities(node.getEntity().getName()) %>
 <% if (node.getLevel() > 0) { %>is waiting for <%= Beautician.escapeHTMLEntities(node.getParentNode().getEntity().getName()) %><% } %></li><% } %>
</ul>
<% } %>
</body>
</html>
