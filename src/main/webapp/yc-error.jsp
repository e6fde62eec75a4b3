<%@ include file="error.jsp" %>
