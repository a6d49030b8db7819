/*
 * Draws a workflow definition as an SVG DOM and renders it as a PNG into the HTTP response.
 * performExecute first draws each visible operator's branch lines, marker circles and label, then
 * each activity's icon and name. Each element gets an id made of its owner's id plus a suffix, so
 * later steps can look it up with getElementById. updateMaxXY collects the largest raw coordinates
 * in i_max_x and i_max_y, which size the root. When an instance UUID is given, arrows mark to-do
 * activities, and red styling plus numbered circles mark the opinion history, before the DOM is
 * serialized as UTF-8 and converted.
 */
package com.elnolia.wflow.svggraph.action;

import com.elnolia.wflow.bo.DicActivity;
import com.elnolia.wflow.bo.DicFlowId;
import com.elnolia.wflow.bo.DicNextActivityLine;
import com.elnolia.wflow.bo.DicOperater;
import com.elnolia.wflow.core.WFlowConfigureInfo;
import com.elnolia.wflow.core.WFlowSetParamToActionContext;
import com.elnolia.wflow.svggraph.SvgGraphImageUtils;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.actions.ActionImp;
import com.xmzy.framework.context.ActionContext;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.GenericDOMImplementation;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GoToShowSvgImage extends ActionImp {

	Connection conn = null;
	
	/**
	 * Subtracted from every stored x before drawing, shifting the graph 80 units left; the width
	 * is computed from unshifted x, so this shift leaves extra room on the right.
	 */
	int i_left_length = 80;
	
	/**
	 * Largest raw x and y seen by updateMaxXY; both start at 0, so negative coordinates never
	 * lower them.
	 */
	int i_max_x = 0;
	
	int i_max_y = 0;
	
	@Override
	protected int verifyParameters(ActionContext ac) throws Exception {
		conn = ac.getConnection();
        if(conn==null) {
            logger.debug("连接数据库失败.");
            return 0;
        }
		return 1;
	}

	@Override
	protected void doException(ActionContext ac, Exception e) {
		
	}

	@Override
	protected int performExecute(ActionContext ac) throws Exception {
		// Template path: "[x]" is replaced by an icon code per activity, and the instance branch
		// rewrites the same path to reach the arrow image.
		String s_img_path = ac.getHttpSession().getServletContext().getRealPath("/wflow/designer/img/skin-0/wf_d_[x].png");
		logger.debug(s_img_path);
		
		DOMImplementation domImpl =
		          GenericDOMImplementation.getDOMImplementation();
		
		// Create an SVG document root element
		String svgNS = "http://www.w3.org/2000/svg";
		Document document = domImpl.createDocument(svgNS, "svg", null);
		
		Element svgRoot = document.getDocumentElement();
		// Declares the xlink prefix on the root; the image elements below set their data URIs
		// through xlink:href attributes.
		svgRoot.setAttributeNS(null, "xmlns:xlink", "http://www.w3.org/1999/xlink");
		
		// Optional; when empty only the definition graph is drawn, with no to-do or history
		// markings.
		String wf_instance_uuid = ac.getHttpRequest().getParameter("WF_INSTANCE_UUID");
		
		String wf_flow_id = ac.getHttpRequest().getParameter("WF_FLOW_ID");
		String wf_flow_version = ac.getHttpRequest().getParameter("WF_FLOW_VERSION");
		//创建DicFlowId对象
		DicFlowId dfi = new DicFlowId(wf_flow_id, wf_flow_version);
		
		//从配置缓存中根据DicFlowId对象获取到所有的活动层数据集合
		List<DicActivity> activity_list = WFlowConfigureInfo.getActivityListFormDicFlowID(dfi);
		//循环遍历活动层集合，获取到操作层数据集合
		
		for(DicActivity da : activity_list) {
			
			List<DicOperater> operater_list = WFlowConfigureInfo.getOperaterListFromActivityId(dfi,da.getId());
			for(DicOperater do_bean : operater_list) {
				// Operators marked hidden get no line, circle or text; the history marking skips
				// operators without an element.
				if("1".equals(do_bean.getIsHide())) {
					continue;
				}
				
				// Each next-activity line of an operator becomes two segments and a small circle,
				// all starting at the branch point given by the line's own x and y.
				List<DicNextActivityLine> dnal_list = WFlowConfigureInfo.getNextActivityLineListFromOperatorId(dfi, do_bean.getId());
				
				for(DicNextActivityLine dnal : dnal_list) {
					Element tmp_line = document.createElementNS(svgNS, "line");
					tmp_line.setAttributeNS(null, "id", dnal.getId()+"_line_n_1");
					// Coordinates are stored as strings and parsed here, so a non-numeric value
					// throws NumberFormatException; y values are copied unshifted.
					tmp_line.setAttributeNS(null, "x1", String.valueOf(Integer.valueOf(dnal.getX()) - i_left_length));
					tmp_line.setAttributeNS(null, "y1", dnal.getY());
					tmp_line.setAttributeNS(null, "x2", String.valueOf(Integer.valueOf(do_bean.getX())-i_left_length));
					tmp_line.setAttributeNS(null, "y2", String.valueOf(Integer.valueOf(do_bean.getY())));
					tmp_line.setAttributeNS(null, "cursor", "pointer");
					tmp_line.setAttributeNS(null, "stroke-width", "1");
					tmp_line.setAttributeNS(null, "stroke-linecap", "round");
					tmp_line.setAttributeNS(null, "stroke", "#649BDC");
					
					// Effect "1" takes precedence and gives red 7-unit dashes; otherwise
					// trigger-list "1" gives purple 3-unit dashes. Both checks call equals on the
					// getter's result, so a null value throws.
					if(dnal.getEffect().equals("1")) {
						tmp_line.setAttributeNS(null, "stroke", "red");
						tmp_line.setAttributeNS(null, "stroke-dasharray", "7 7 7 7");
					}else if(dnal.getTriggerListNo().equals("1")) {
						tmp_line.setAttributeNS(null, "stroke", "#B848FF");
						tmp_line.setAttributeNS(null, "stroke-dasharray", "3 3 3 3");
					}
					svgRoot.appendChild(tmp_line);
					// The target activity is looked up to aim the second segment at its icon
					// centre: +16 is half the 32-unit icon. For example, an activity at (300, 100)
					// gives the end point (236, 116).
					DicActivity activity_line = WFlowConfigureInfo.getActivityFromActivityId(dfi, dnal.getActivityId());
					
					tmp_line = document.createElementNS(svgNS, "line");
					tmp_line.setAttributeNS(null, "id", dnal.getId()+"_line_n_2");
					tmp_line.setAttributeNS(null, "x1", String.valueOf(Integer.valueOf(dnal.getX()) - i_left_length));
					tmp_line.setAttributeNS(null, "y1", dnal.getY());
					tmp_line.setAttributeNS(null, "x2", String.valueOf(Integer.valueOf(activity_line.getX()) - i_left_length + 16));
					tmp_line.setAttributeNS(null, "y2", String.valueOf(Integer.valueOf(activity_line.getY()) + 16));
					tmp_line.setAttributeNS(null, "cursor", "pointer");
					tmp_line.setAttributeNS(null, "stroke-width", "1");
					tmp_line.setAttributeNS(null, "stroke-linecap", "round");
					tmp_line.setAttributeNS(null, "stroke", "#649BDC");
					if(dnal.getEffect().equals("1")) {
						tmp_line.setAttributeNS(null, "stroke", "red");
						tmp_line.setAttributeNS(null, "stroke-dasharray", "7 7 7 7");
					}else if(dnal.getTriggerListNo().equals("1")) {
						tmp_line.setAttributeNS(null, "stroke", "#B848FF");
						tmp_line.setAttributeNS(null, "stroke-dasharray", "3 3 3 3");
					}
					svgRoot.appendChild(tmp_line);
					
					// The radius-3 hollow circle marks the branch point; its "_img" id lets the
					// history marking fill it red.
					Element tmp_circle = document.createElementNS(svgNS, "circle");
					tmp_circle.setAttributeNS(null, "id", dnal.getId()+"_img");
					tmp_circle.setAttributeNS(null, "cx", String.valueOf(Integer.valueOf(dnal.getX()) - i_left_length));
					tmp_circle.setAttributeNS(null, "cy", dnal.getY());
					tmp_circle.setAttributeNS(null, "r", "3");
					tmp_circle.setAttributeNS(null, "stroke", "#649BDC");
					tmp_circle.setAttributeNS(null, "stroke-width", "1");
					tmp_circle.setAttributeNS(null, "fill", "white");
					tmp_circle.setAttributeNS(null, "cursor", "pointer");
					svgRoot.appendChild(tmp_circle);
					
					updateMaxXY(dnal.getX(),dnal.getY());
				}
				
				// Joins the operator to the centre of its owning activity's icon; the "_line" id
				// is later used to test whether an operator was drawn at all.
				Element line = document.createElementNS(svgNS, "line");
				line.setAttributeNS(null, "id", do_bean.getId()+"_line");
				line.setAttributeNS(null, "x1", String.valueOf(Integer.parseInt(do_bean.getX()) - i_left_length));
				line.setAttributeNS(null, "y1", do_bean.getY());
				line.setAttributeNS(null, "x2", String.valueOf(Integer.parseInt(da.getX()) - i_left_length + 16));
				line.setAttributeNS(null, "y2", String.valueOf(Integer.parseInt(da.getY()) + 16));
				line.setAttributeNS(null, "stroke", "#649BDC");
				line.setAttributeNS(null, "stroke-width", "1");
				line.setAttributeNS(null, "stroke-linecap", "round");
				line.setAttributeNS(null, "cursor", "pointer");
				svgRoot.appendChild(line);
				
				Element tmp_circle = document.createElementNS(svgNS, "circle");
				tmp_circle.setAttributeNS(null, "id", do_bean.getId()+"_img");
				tmp_circle.setAttributeNS(null, "cx", String.valueOf(Integer.parseInt(do_bean.getX()) - i_left_length));
				tmp_circle.setAttributeNS(null, "cy", do_bean.getY());
				tmp_circle.setAttributeNS(null, "r", "7");
				tmp_circle.setAttributeNS(null, "stroke", "#649BDC");
				tmp_circle.setAttributeNS(null, "stroke-width", "1");
				tmp_circle.setAttributeNS(null, "fill", "#C3D9FF");
				tmp_circle.setAttributeNS(null, "cursor", "pointer");
				
				// Break operators get a red circle instead of the light blue fill.
				if("1".equals(do_bean.getIsBreak())) {
					tmp_circle.setAttributeNS(null, "fill", "red");
				}
				svgRoot.appendChild(tmp_circle);
				
				Element tmp_text = document.createElementNS(svgNS, "text");
				tmp_text.setAttributeNS(null, "id", do_bean.getId()+"_text");
				tmp_text.setAttributeNS(null, "font-size", "11");
				tmp_text.setAttributeNS(null, "font-family", "arial");
				// The label is roughly centred by moving it left 3 units per byte of the name in
				// the default charset; a 4-byte name at x=200 starts at 200-80-12=108. Multibyte
				// characters count as several bytes.
				tmp_text.setAttributeNS(null, "x", String.valueOf(Integer.parseInt(do_bean.getX()) - i_left_length - do_bean.getName().getBytes().length * 3));
				tmp_text.setAttributeNS(null, "y", String.valueOf(Integer.parseInt(do_bean.getY()) + 20));
				tmp_text.setTextContent(do_bean.getName());
				tmp_text.setAttributeNS(null, "cursor", "pointer");
				tmp_text.setAttributeNS(null, "onselectstart", "null");
				svgRoot.appendChild(tmp_text);
				
				updateMaxXY(do_bean.getX(),do_bean.getY());
			}
		}
		
		// Activities are drawn after all operator elements, so icons and names are painted over
		// the lines.
		for(DicActivity da : activity_list) {
			Element image = document.createElementNS(svgNS, "image");
			image.setAttributeNS(null, "id", da.getId()+"_img");
			image.setAttributeNS(null, "x", String.valueOf(Integer.parseInt(da.getX()) - i_left_length));
			image.setAttributeNS(null, "y", da.getY());
			image.setAttributeNS(null, "width", "32");
			image.setAttributeNS(null, "height", "32");
			// Type "2" and type "1" replace the user type with fixed icon codes; other types use
			// the activity's user type to fill "[x]" in the icon path.
			String s_userType = da.getUserType();
			if( da.getType().equals("2")) {
				s_userType = "0_a";
			}else if( da.getType().equals("1")) {
				s_userType = "0_s";
			}
			// The encoded image may contain "&#13;&#10;" entities, turned back into CR LF here.
			image.setAttributeNS(null, "xlink:href", "data:image/x-icon;base64,"+SvgGraphImageUtils.getImageStr(s_img_path.replace("[x]", s_userType)).replace("&#13;&#10;", "\r\n"));
			svgRoot.appendChild(image);
			
			Element text = document.createElementNS(svgNS, "text");
			text.setAttributeNS(null, "id", da.getId()+"_text");
			// Centres the name over the icon: +16 is half the icon width, minus 3 units per name
			// byte.
			text.setAttributeNS(null, "x", String.valueOf((Integer.parseInt(da.getX()) - i_left_length - da.getName().getBytes().length * 3 + 16)));
			text.setAttributeNS(null, "y", da.getY());
			text.setAttributeNS(null, "style", "stroke:none;");
			text.setAttributeNS(null, "font-family", "arial");
			text.setAttributeNS(null, "font-weight", "bold");
			text.setAttributeNS(null, "font-size", "13");
			text.setTextContent(da.getName());
			svgRoot.appendChild(text);
			
			updateMaxXY(da.getX(),da.getY());
		}
		
		// The size comes from the largest raw coordinates plus fixed margins; a max of (600, 400)
		// gives 620 by 460. The instance markings added below do not enlarge it.
		svgRoot.setAttributeNS(null, "width", String.valueOf(i_max_x + 20));
		svgRoot.setAttributeNS(null, "height", String.valueOf(i_max_y + 60));
		
		if(!StringIsNullOrEmpty(wf_instance_uuid)) {
			// The helper puts WF_TODO_LIST and WF_OPERATE_OPINION_LIST into the context, and both
			// are read from there below.
			WFlowSetParamToActionContext.setSeeFlowParamToAC(ac, wf_instance_uuid);
			List list = (List) ac.getObjValue("WF_TODO_LIST");
			for(Object o : list) {
				DBDYPO bean = (DBDYPO) o;
				// Each to-do activity's icon position is read back from its "_img" element, and
				// the arrow is drawn 40 units above it.
				String x = document.getElementById(bean.get("ACTIVITY_ID").toString()+"_img").getAttributeNS(null, "x");
				String y = document.getElementById(bean.get("ACTIVITY_ID").toString()+"_img").getAttributeNS(null, "y");
				
				Element image = document.createElementNS(svgNS, "image");
				// Backslashes are turned into slashes first, so replacing the designer path
				// segment with the instance arrow path also matches real paths that use
				// backslashes.
				image.setAttributeNS(null, "xlink:href", "data:image/x-icon;base64,"+SvgGraphImageUtils.getImageStr(s_img_path.replace("\\", "/").replace("designer/img/skin-0/wf_d_[x].png", "instance/img/arrowkk2.png")).replace("&#13;&#10;", "\r\n"));
				image.setAttributeNS(null, "x", String.valueOf(Integer.parseInt(x)));
				image.setAttributeNS(null, "y", String.valueOf(Integer.parseInt(y)-40));
				image.setAttributeNS(null, "width", "32");
				image.setAttributeNS(null, "height", "32");
				svgRoot.appendChild(image);
			}
			
			// Each opinion entry turns its activity name red and, if its operator was drawn, also
			// the operator's line, label, circle and every branch segment and marker.
			list = (List) ac.getObjValue("WF_OPERATE_OPINION_LIST");
			if(list!=null && list.size()>0) {
				HashMap<String, Integer> hm = new HashMap<String, Integer>();
				// Entries are numbered downward: the first gets the list size and the last gets 1.
				int i_num = list.size();
				for(Object o : list) {
					DBDYPO bean = (DBDYPO) o;
					document.getElementById(bean.get("ACTIVITY_ID").toString()+"_text").setAttributeNS(null, "fill", "red");
					// A "_line" element exists only for drawn operators, so hidden or unknown
					// operators skip the lookups of their other suffixed ids.
					if(bean.get("OPERATER_ID")!=null && document.getElementById(bean.get("OPERATER_ID")+"_line")!=null) {
						document.getElementById(bean.get("OPERATER_ID").toString()+"_line").setAttributeNS(null, "stroke", "red");
						document.getElementById(bean.get("OPERATER_ID").toString()+"_text").setAttributeNS(null, "fill", "red");
						document.getElementById(bean.get("OPERATER_ID").toString()+"_img").setAttributeNS(null, "fill", "red");
						List<DicNextActivityLine> dnal_list = WFlowConfigureInfo.getNextActivityLineListFromOperatorId(dfi, bean.get("OPERATER_ID").toString());
						for(DicNextActivityLine dnal : dnal_list) {
							document.getElementById(dnal.getId()+"_line_n_1").setAttributeNS(null, "stroke", "red");
							document.getElementById(dnal.getId()+"_line_n_2").setAttributeNS(null, "stroke", "red");
							document.getElementById(dnal.getId()+"_img").setAttributeNS(null, "fill", "red");
						}
					}
					
					
					String x = document.getElementById(bean.get("ACTIVITY_ID").toString()+"_text").getAttributeNS(null, "x");
					String y = document.getElementById(bean.get("ACTIVITY_ID").toString()+"_text").getAttributeNS(null, "y");
					
					// Offset per activity: the first entry sits at 0 and each further entry for
					// the same activity 16 units to the right. Three entries for one activity get
					// 0, 16 and 32.
					if(hm.containsKey(bean.get("ACTIVITY_ID").toString())) {
						hm.put(bean.get("ACTIVITY_ID").toString(), hm.get(bean.get("ACTIVITY_ID").toString())+16);
					}else {
						hm.put(bean.get("ACTIVITY_ID").toString(), 0);
					}
					
					Element tmp_circle = document.createElementNS(svgNS, "circle");
					tmp_circle.setAttributeNS(null, "cx", String.valueOf(Integer.valueOf(x) + 1 + hm.get(bean.get("ACTIVITY_ID").toString())));
					tmp_circle.setAttributeNS(null, "cy", String.valueOf(Integer.parseInt(y)+7));
					tmp_circle.setAttributeNS(null, "r", "6");
					tmp_circle.setAttributeNS(null, "stroke", "#649BDC");
					tmp_circle.setAttributeNS(null, "stroke-width", "1");
					tmp_circle.setAttributeNS(null, "fill", "#C3D9FF");
					tmp_circle.setAttributeNS(null, "cursor", "pointer");
					// This second fill replaces the light blue set two lines above, so the badge
					// is always red.
					tmp_circle.setAttributeNS(null, "fill", "red");
					svgRoot.appendChild(tmp_circle);
					
					Element tmp_text = document.createElementNS(svgNS, "text");
					tmp_text.setAttributeNS(null, "font-size", "11");
					tmp_text.setAttributeNS(null, "font-family", "arial");
					// The number moves 5 units left when the list has more than 9 entries, and 2
					// otherwise, to sit inside the radius-6 circle.
					tmp_text.setAttributeNS(null, "x", String.valueOf(Integer.valueOf(x)-(i_num>9 ? 5 : 2) + hm.get(bean.get("ACTIVITY_ID").toString())));
					tmp_text.setAttributeNS(null, "y", String.valueOf(Integer.parseInt(y) + 12));
					tmp_text.setTextContent(String.valueOf(i_num));
					tmp_text.setAttributeNS(null, "cursor", "pointer");
					tmp_text.setAttributeNS(null, "onselectstart", "null");
					svgRoot.appendChild(tmp_text);
					
					// Counts down so the next entry gets the next lower number.
					i_num--;
				}
			}
		}
		
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			
			Transformer t = tf.newTransformer();
			Properties properties = t.getOutputProperties();  
			// Serializes with UTF-8 so that decoding the bytes as UTF-8 below keeps non-ASCII
			// activity and operator names intact.
			properties.setProperty(OutputKeys.ENCODING, "UTF-8");  
			t.setOutputProperties(properties);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			t.transform(new DOMSource(document),  new StreamResult(bos));
			
			// 完成转换
			logger.debug(bos.toString());
			// The PNG is written straight to the response stream; any failure here is only
			// printed, and the method still returns 1.
			SvgGraphImageUtils.convertToPng(bos.toString("UTF-8"), ac.getHttpResponse().getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return 1;
	}
	
	/**
	 * Compares each string's parsed value against the current maximum; a non-numeric coordinate
	 * throws NumberFormatException out of performExecute.
	 */
	private void updateMaxXY(String x, String y) {
		if( Integer.parseInt(x) > i_max_x){
			i_max_x = Integer.parseInt(x);
		}
		
		if( Integer.parseInt(y) > i_max_y){
			i_max_y = Integer.parseInt(y);
		}
	}

}
