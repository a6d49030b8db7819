<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" import="com.xmzy.frameext.simpledb.DBDYPO" %>
<%!
	/** A value of the flow row or of the request, HTML-escaped; "" when absent. */
	static String v(Object o) {
		return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
%>
<% DBDYPO f = (DBDYPO) request.getAttribute("WF_DIC_FLOW"); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程设计</title></head><body>
<h3>流程设计</h3>
<p>设计人：<%= v(request.getAttribute("userName")) %>（<%= v(request.getAttribute("userId")) %>）</p>
<% if (f == null) { %>
<p>没有此流程</p>
<% } else { %>
<p>FLOW_ID <%= v(f.get("FLOW_ID")) %> FLOW_VERSION <%= v(f.get("FLOW_VERSION")) %> FLOW_NAME <%= v(f.get("FLOW_NAME")) %> FLAG <%= v(f.get("FLAG")) %></p>
<form method="post" action="<%= request.getContextPath() %>/HttpChannel">
<input type="hidden" name="action" value="WFLOW_SAVE_DATA">
<input type="hidden" name="FLOW_ID" value="<%= v(f.get("FLOW_ID")) %>">
<input type="hidden" name="FLOW_VERSION" value="<%= v(f.get("FLOW_VERSION")) %>">
<textarea name="FLOW_DATA" rows="30" cols="120"><%= v(f.get("FLOW_DATA")) %></textarea><br>
<label><input type="checkbox" name="UPDATE_VERSION" value="1"> 已有实例时保存为新版本</label>
<button>保存并发布</button>
</form>
<% } %>
</body></html>
