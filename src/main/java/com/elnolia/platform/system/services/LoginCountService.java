/*
 * Backs the login statistics screen under "sys.logincount": init and goTo pick HTML form
 * templates, and getData sums TS_LOGIN_COUNT.LOGIN_NUMBER and prints the sums as a JSON array
 * straight to the response. save, delete, insertExportData, query and countLogin only return fixed
 * codes.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;

import org.apache.commons.lang.StringUtils;

/**
 * 用户操作统计
 */
@Service(name = "sys.logincount", description = "用户统计")
public class LoginCountService extends BusinessServices {

	@Override
	public int save(ActionContext ac) throws Exception {
    	return 0;
	}
	
	@Override
    public int delete(ActionContext ac) throws Exception {
    	return 0;
    }

    /**
     * 页签跳转
     */
	@Override
	public int goTo(ActionContext ac) throws Exception {
		String tabId = ac.getHttpRequest().getParameter("TABID");
		// A TABID holding a slash, a backslash or ".." is refused with IllegalArgumentException; a
		// missing TABID passes and concatenates as "null".
		if (tabId != null && (tabId.indexOf('/') >= 0 || tabId.indexOf('\\') >= 0 || tabId.contains(".."))) {
			throw new IllegalArgumentException("TABID");
		}
		// TABID 2 selects logincount_tab2.html.
		ac.setStringValue("FORMNAME",
				"com/elnolia/platform/system/form/logincount_tab"+tabId+".html");
		return 1;
	}

	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		return 0;
	}
	

	@Override
	public int init(ActionContext ac) throws Exception {
		ac.setStringValue("FORMNAME",
				"com/elnolia/platform/system/form/logincount_main.html");
		return 1;
	}
	
	@Override
	public int query(ActionContext ac) throws Exception {
		return 88;
	}
	
	 public int countLogin(ActionContext ac) throws Exception {
		return 88;
	}
	 
	public int getData(ActionContext ac) throws Exception {
		 String year =  ac.getHttpRequest().getParameter("YEAR");//年字段
		 String month =  ac.getHttpRequest().getParameter("MONTH");//月字段
		 
		 // Grouping gets finer with each filter: none gives yearly sums, YEAR gives monthly, YEAR
		 // and MONTH give daily; MONTH alone gives GROUP BY YEAR,DAY.
		 String groupStr = " GROUP BY YEAR";
		 String sql = "SELECT sum(LOGIN_NUMBER) LOGIN_NUMBER FROM TS_LOGIN_COUNT WHERE 1=1";
		 // 年、月直接拼入SQL，只接受数字
		 if (StringUtils.isNotBlank(year) && StringUtils.isNumeric(year)) {
			sql+= " AND YEAR=" + year;
			groupStr += ",MONTH";
		}
		 if (StringUtils.isNotBlank(month) && StringUtils.isNumeric(month)) {
			sql += " AND MONTH=" + month;
			groupStr += ",DAY";
		}
		 // With both filters this appends GROUP BY YEAR,MONTH,DAY ORDER BY YEAR,MONTH,DAY.
		 sql += groupStr + groupStr.replace("GROUP BY", "ORDER BY");// 按年、月、日顺序返回
		DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql);
		JSONArray array = new JSONArray();
		 if (pos != null) {
				for (DBDYPO po : pos) {
					// Only the sums go out, without their year, month or day, so the reader of the
					// array depends on this order.
					array.add(po.get("LOGIN_NUMBER"));
				 }
		}
		 ac.getHttpResponse().getWriter().print(array.toString());
		return 88;
	}
}
