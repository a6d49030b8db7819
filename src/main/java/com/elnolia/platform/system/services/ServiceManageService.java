/*
 * Lists the framework's registered services as rows, sorts them by the grid's request parameters,
 * and writes the result as JSON; a second handler switches services on or off, then returns the
 * refreshed list. Save, delete, goTo and insertExportData do nothing and return 0.
 */
package com.elnolia.platform.system.services;

import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.util.ComparatorUtil;
import com.xmzy.frameext.business.service.ServiceBean;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.core.FrameworkConstant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 服务类管理
 * 
 */
@Service(name="sys.servicemanage",description="服务类管理")
public class ServiceManageService extends BusinessServices {

	@Override
	public int init(ActionContext ac) throws Exception {
		ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/servicemanage_main.html");
		ac.setStringValue("tabLogo", "sys.servicemanage");
		return 1;
	}

	@Override
	public int query(ActionContext ac) throws Exception {
		
		@SuppressWarnings("unchecked")
		Map<String, ServiceBean> map = FrameworkConstant.getServiceMap();
		List<DBDYPO> list=new ArrayList<DBDYPO>();
		if(map!=null){
			Iterator<String> it=map.keySet().iterator();
			while(it.hasNext()){
				String serviceName=it.next();
				ServiceBean sb=map.get(serviceName);
				DBDYPO p=new DBDYPO();
				p.set("SERVICE_NAME", sb.getName());//serviceID
				p.set("SERVICE_PATH", sb.getClassBean().getCls().getName());
				// The enabled flag is shown as display text, so sorting on ENABLED compares those
				// strings.
				p.set("ENABLED", (sb.isEnabled()?"启用":"停用"));
				p.set("VISIT_TIME", sb.getVisitTime());
				p.set("DESCRIPT", sb.getDescript());
				list.add(p);
			}
		}
		String orderColumn=request.getParameter("sidx");
		String sord=request.getParameter("sord");
		// With no sort parameters, rows are sorted by VISIT_TIME descending.
		if(StringUtils.isBlank(sord)){
			sord="desc";
		}
		Class<?> sortClass=String.class;
		if(StringUtils.isBlank(orderColumn)){
			orderColumn="VISIT_TIME";
		}
		// Only VISIT_TIME is compared numerically; every other column is compared as a string.
		if(orderColumn.equals("VISIT_TIME")){
			sortClass = Integer.class;
		}
		list=ComparatorUtil.sortList(list, orderColumn, sord, sortClass);
		String jsonString=FastJsonUtil.dbdypoList2JsonString(list);
		ac.getHttpResponse().getWriter().write(jsonString);
		return 88;
	}
	
	/**启用停用服务
	 * @param ac
	 * @return
	 * @throws Exception
	 */
	public int enabled(ActionContext ac) throws Exception {
		// Toggling needs level 4 on "sys.servicemanage".
		checkAuth(ac, "sys.servicemanage", 4);
		String serviceName=ac.getHttpRequest().getParameter("SERVICE_NAME");
		String enabled=ac.getHttpRequest().getParameter("ENABLED");
		if(StringUtils.isNotBlank(serviceName)){
			for(String s:serviceName.split(",")){
				if(StringUtils.isNotBlank(s)){
					@SuppressWarnings("unchecked")
					Map<String, ServiceBean> map = FrameworkConstant.getServiceMap();
					ServiceBean sb = map.get(s);
					// Only "true" or "false" changes a service's flag; any other value leaves it
					// as it was.
					if(enabled.equals("true")){
						sb.setEnabled(true);
					}else if(enabled.equals("false")){
						sb.setEnabled(false);
					}
				}
			}
		}
		// Returns the re-sorted list so the grid shows the new states in the same response.
		return query(ac);
	}	

	@Override
	public int delete(ActionContext ac) throws Exception {
		return 0;
	}

	@Override
	public int goTo(ActionContext ac) throws Exception {
		return 0;
	}

	@Override
	public int insertExportData(ActionContext ac) throws Exception {
		return 0;
	}

	@Override
	public int save(ActionContext ac) throws Exception {
		return 0;
	}

}
