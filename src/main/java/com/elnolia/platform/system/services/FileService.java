/*
 * Serves attachment rows from TB_ATTACHFILE over HTTP: it lists them as JSON, deletes them by
 * record id, and streams a stored file or returns it base64-encoded. Query methods build SQL text
 * from request parameters passed through escapeSql, run it on the context's connection and write
 * the result straight to the response. download and previewPic find the file by joining global
 * value "4" with the row's ATTACHPATH, then fixing the leading slash for the current platform.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.BaseConstants;
import com.elnolia.platform.common.StringUtil;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@Service(name="platform.file", description="文件上传服务")
public class FileService extends BusinessServices {

	/**
	 * The init, query, save, delete, goTo and insertExportData handlers do no work and return 0.
	 */
	public int init(ActionContext ac) throws Exception {
		return 0;
	}

	public int query(ActionContext ac) throws Exception {
		return 0;
	}

	public int save(ActionContext ac) throws Exception {
		return 0;
	}

	public int delete(ActionContext ac) throws Exception {

		return 0;
	}

	/**
	 * Deletes every row whose REC_ID equals recId and returns what DBOperate.execute reports; a
	 * blank recId (null, empty or whitespace only) throws, so no unfiltered DELETE is ever issued.
	 */
	public int deleteAttachByRecId(ActionContext ac, String recId) throws Exception {

		if (StringUtils.isNotBlank(recId)) {
			StringBuilder sb = new StringBuilder();
			sb.append("DELETE FROM TB_ATTACHFILE WHERE REC_ID='").append(escapeSql(recId)).append("'");
			return DBOperate.execute(ac.getConnection(), sb.toString());
		} else {
			throw new Exception("删除附件出错：REC_ID为空.");
		}
	}

	public int goTo(ActionContext ac) throws Exception {
		return 0;
	}
	public int insertExportData(ActionContext ac) throws Exception {

		return 0;
	}

	/**
	 * TABLENAME, REC_ID and ATTACHTYPE must all match; a missing parameter is null, escapeSql
	 * keeps it null, and StringBuilder appends it as the text null, so it only matches a stored
	 * value of 'null'.
	 */
	public int queryAttachByRecId(ActionContext ac) throws Exception {
		StringBuilder sb = new StringBuilder();
		String tableName = ac.getHttpRequest().getParameter("TABLENAME");
		String recId = ac.getHttpRequest().getParameter("REC_ID");
		String attachType = ac.getHttpRequest().getParameter("ATTACHTYPE");
		sb.append("SELECT * FROM TB_ATTACHFILE WHERE TABLENAME='").append(escapeSql(tableName)).append("' AND REC_ID='").append(escapeSql(recId)).append("' AND ATTACHTYPE='").append(escapeSql(attachType)).append("'").append(" ORDER BY NANOTIME");

		// Rows come back in NANOTIME order, which becomes the order of the tree nodes in the JSON.
		List<DBDYPO> poList = DBDYDao.selectBySQL2List(ac.getConnection(), sb.toString());
		String jsonString = list2ZTreeStringWithAttached(poList);
		ac.getHttpResponse().setCharacterEncoding("UTF-8");
		ac.getHttpResponse().getWriter().print(jsonString);

		// The body is already written, and the handler returns 88.
		return 88;
	}

	/**
	 * 打包成前台要求的JSON
	 * @param list
	 * @return
	 */
	private String list2ZTreeStringWithAttached(List<DBDYPO> list) {
		JSONArray jsonArray = new JSONArray();

		// A null list yields the empty array "[]".
		if(list == null) {
			return jsonArray.toString();
		}
		for (DBDYPO file : list) {
			JSONObject jsonObject = new JSONObject();

			// The node id is the text after the last '/', so "upload/x/a.doc" gives "a.doc"; with
			// no '/', lastIndexOf is -1, the start becomes 0 and the whole path is kept.
			String path = file.get("ATTACHPATH").toString().substring(file.get("ATTACHPATH").toString().lastIndexOf("/")+1);
			jsonObject.put("id", path);
			// Every node hangs under parent "0" as a leaf, so the tree is one flat level.
			jsonObject.put("pId", "0");

			jsonObject.put("name", file.get("ATTACHNAME"));
			jsonObject.put("isParent", false);

			jsonObject.put("icon",
					"/e9common/jquery/ztree/css/zTreeStyle/img/diy/cog.png");

			jsonObject.put("attachtype", file.get("ATTACHTYPE"));
			jsonObject.put("path", file.get("ATTACHPATH"));
			jsonObject.put("attachId", file.get("ATTACH_ID"));
			jsonObject.put("recId", file.get("REC_ID"));
			jsonArray.add(jsonObject);
		}

		return jsonArray.toString();
	}

	/**
	 * 下载附件
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int download(ActionContext ac) throws Exception {
		String attachId = ac.getHttpRequest().getParameter("ATTACH_ID");
		DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(),
				"select * from TB_ATTACHFILE where ATTACH_ID='" + escapeSql(attachId) + "'");
		// Exactly one row is required; zero or several matching rows fall to the alert at the end.
		if (pos != null && pos.length == 1) {
			String attachPath = pos[0].get("ATTACHPATH").toString();
			// Global value "4" gives the root folder for attachments; if it is empty the request
			// fails before any file is touched.
			String sysPath = BaseConstants.getGlobalValue("4");
			if (StringUtils.isEmpty(sysPath)) {
				throw new Exception(
				"系统参数：【附件工程】没有配置");
			}
			// Adding the separator keeps the root and ATTACHPATH from running together when they
			// are joined.
			if (!sysPath.endsWith(File.separator)) {
				sysPath += File.separator;
			}
			String path = sysPath + attachPath;
			// Where the separator is "/", "data/a.doc" becomes "/data/a.doc"; on other platforms a
			// leading "/" is removed so the path stays relative to the root.
			if ("/".equals(File.separator) && !path.startsWith("/"))
				path = "/" + path;
			else if (!"/".equals(File.separator) && path.startsWith("/"))
				path = path.substring(1);
			File file = new File(path);
			if (!file.exists()) {
				ac.getHttpResponse().setCharacterEncoding("UTF-8");
				ac.getHttpResponse().getWriter()
						.print("<script>alert('没有找到文件');</script>");

				return 1;
			}
			String fileName = pos[0].get("ATTACHNAME").toString();
			InputStream fis = new BufferedInputStream(new FileInputStream(path));
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();

			// reset clears headers and buffered output so only the headers set below and the file
			// bytes reach the client.
			ac.getHttpResponse().reset();

			// Names with .jpg, .jpeg, .gif or .png after the first character are shown inline; the
			// check is case-sensitive, so "A.PNG" is sent as a download.
			if ((fileName.indexOf(".jpg") > 0) || (fileName.indexOf(".jpeg") > 0) || (fileName.indexOf(".gif") > 0) || (fileName.indexOf(".png") > 0)) {
				ac.getHttpResponse().addHeader("Content-Disposition", "inline;filename=" + encodingFileName(ac, fileName));

				// .gif is tested before .png, so "a.png.gif" is sent as image/gif; .jpg and .jpeg
				// fall through to image/jpeg.
				if (fileName.indexOf(".gif") > 0)
					ac.getHttpResponse().setContentType("image/gif");
				else if (fileName.indexOf(".png") > 0)
					ac.getHttpResponse().setContentType("image/png");
				else
					ac.getHttpResponse().setContentType("image/jpeg");
			}
			else {
				ac.getHttpResponse().addHeader(
						"Content-Disposition",
						"attachment;filename=" + encodingFileName(ac, fileName));

				ac.getHttpResponse().setContentType("application/octet-stream");
			}

			ac.getHttpResponse().addHeader("Content-Length",
					String.valueOf(file.length()));
			OutputStream toClient = new BufferedOutputStream(ac.getHttpResponse()
					.getOutputStream());
			toClient.write(buffer);
			toClient.flush();
			toClient.close();
		} else {
			ac.getHttpResponse().setCharacterEncoding("UTF-8");
			ac.getHttpResponse().getWriter()
					.print("<script>alert('没有找到文件');</script>");
		}

		// Every branch that reaches here returns 1.
		return 1;
	}

	public int previewPic(ActionContext ac) throws Exception {
		String attachId = ac.getHttpRequest().getParameter("ATTACH_ID");
		DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(),
				"select * from TB_ATTACHFILE where ATTACH_ID='" + escapeSql(attachId) + "'");

		// If no single row matches, path stays empty and is passed to convertToBase64 as is.
		String path = "";
		if (pos != null && pos.length == 1) {
			String attachPath = pos[0].get("ATTACHPATH").toString();
			String sysPath = BaseConstants.getGlobalValue("4");
			if (StringUtils.isEmpty(sysPath)) {
				throw new Exception(
				"系统参数：【附件工程】没有配置");
			}
			if (!sysPath.endsWith(File.separator)) {
				sysPath += File.separator;
			}
			path = sysPath + attachPath;
			if ("/".equals(File.separator) && !path.startsWith("/"))
				path = "/" + path;
			else if (!"/".equals(File.separator) && path.startsWith("/"))
				path = path.substring(1);
		}

		/**
		 * 将图片以base64编码返回给前台
		 */
		String code = convertToBase64(path);// 待处理的图片
		// The client gets an object of the form {"code": ...}.
		JSONObject obj = new JSONObject();
		obj.put("code", code);
		ac.getHttpResponse().getWriter().write(obj.toString());

		return 1;
	}

	public String encodingFileName(ActionContext ac,String fileName)
	  {
	    // Reads the User-Agent from the inherited request field, not from ac; a missing header
	    // becomes "" and matches no browser.
	    String agent =  StringUtils.defaultString(request.getHeader("USER-AGENT")).toLowerCase();
	    // For agents with "msie", "a b.txt" is URL-encoded to "a+b.txt", then '+' is changed to
	    // give "a%20b.txt".
	    if (agent.indexOf("msie")>-1)
	    {
	      String returnFileName="";
	      try
	      {
	        returnFileName=URLEncoder.encode(fileName, "UTF-8");
	        returnFileName=returnFileName.replaceAll("\\+", "%20");
	        // If the encoded name is longer than 150 characters, the GB2312 bytes of the name are
	        // read as ISO8859-1 and spaces become %20.
	        if (returnFileName.length()>150)
	        {
	          returnFileName=new String(fileName.getBytes("GB2312"), "ISO8859-1");
	          returnFileName = returnFileName.replaceAll(" ", "%20");
	        }
	      }
	      catch (UnsupportedEncodingException e)
	      {
	        e.printStackTrace();
	      }
	      // If the encoding fails, this branch returns "".
	      return returnFileName;
	    }
	    else
	    {
	      try
	      {
	        // Other agents get the UTF-8 bytes carried as ISO8859-1 characters, so the header
	        // holds the raw UTF-8 bytes; if this fails, the name is returned unchanged.
	        fileName = new String(fileName.getBytes("UTF-8"),"ISO8859-1");
	      }
	      catch (UnsupportedEncodingException e1)
	      {

	        e1.printStackTrace();
	      }

	    }
	    return fileName;



	  }

	/**
	 * 查询附件列表
	 */
  public int queryFileList(ActionContext ac) throws Exception {
    // "1 = 1" lets each optional filter start with AND, whether or not an earlier one was added.
    StringBuilder sql = new StringBuilder("SELECT * FROM TB_ATTACHFILE WHERE 1 = 1 ");

    //关联表名称
    String tableName = request.getParameter("TABLENAME");
    if (!StringIsNullOrEmpty(tableName)) {
      sql.append("AND TABLENAME = '").append(escapeSql(tableName)).append("' ");
    }
    //类型
    String attachType = request.getParameter("ATTACHTYPE");
    if (!StringIsNullOrEmpty(attachType)) {
      sql.append("AND ATTACHTYPE = '").append(escapeSql(attachType)).append("' ");
    }

    String recId = request.getParameter("REC_ID");
    if (!StringIsNullOrEmpty(recId)) {
      // REC_ID may name several records; StringUtil.formatString2Sql turns it into the IN list.
      sql.append("AND REC_ID IN (")
        .append(StringUtil.formatString2Sql(recId))
        .append(") ");
    }

    List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(),
      sql.toString());
    String jsonString = FastJsonUtil.dbdypoList2JsonString(list);

    //返回结果
    ac.getHttpResponse().setCharacterEncoding("UTF-8");
    ac.getHttpResponse().getWriter().write(jsonString);
    return 88;
  }

	// 转义单引号，防止SQL注入
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside its quoted SQL literal, for example
		// it's becomes it''s; null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
}
