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
<script>
  // Storage upload: the chosen file is posted to the storage endpoint, then heap-s3-progress.jsp gets its key.
  function s3Upload() {
    var form = document.getElementById('upload_form'), file = form.elements['file'].files[0], data = new FormData();
    ['key', 'AWSAccessKeyId', 'acl', 'success_action_redirect', 'policy', 'signature'].forEach(function (name) {
      data.append(name, name == 'key' ? form.elements[name].value.replace('\${filename}', file.name) : form.elements[name].value);
    });
    data.append('file', file);
    fetch('<%= StorageConfigurations.endPointURL() %>/<%= form.getBucketName() %>', {method: 'POST', mode: 'no-cors', body: data})
      .then(function () { location.href = './heap-s3-progress.jsp?key=' + encodeURIComponent(data.get('key')); });
    return false;
  }
</script>
</body>
</html>
