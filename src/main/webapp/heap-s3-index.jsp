<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.renvalor.heaphero.util.HDS3FormBuilder, com.renvalor.util.StorageConfigurations"%>
<%-- Browser upload to the storage bucket; the script then opens heap-s3-progress.jsp with the key. --%>
<% HDS3FormBuilder form = new HDS3FormBuilder(); form.build(request); %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>HeapTool</title></head>
<body>
<h1>Analyze a large heap dump</h1>
<form id="upload_form" method="post" enctype="multipart/form-data" onSubmit="return s3Upload()">
  <input type="hidden" name="key" value="<%= form.getUploadFilePath() %>">
  <input type="hidden" name="AWSAccessKeyId" value="<%= HDS3FormBuilder.AWS_ACCESS_KEY %>">
  <input type="hidden" name="acl" value="private">
  <input type="hidden" name="success_action_redirect" value="<%= form.getSuccessURL(request) %>">
  <input type="hidden" name="policy" value="<%= form.getPolicyDocument() %>">
  <input type="hidden" name="signature" value="<%= form.getSignature() %>">
  <input type="file" name="file"> <button>Upload and analyze</button>
</form>
<% String s3UploadURL = StorageConfigurations.endPointURL() + "/" + form.getBucketName(), s3ProgressPage = "heap-s3-progress.jsp"; %>
<%@ include file="/WEB-INF/s3-upload.jspf" %>
</body>
</html>
