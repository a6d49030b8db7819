/*
 * Serves the admin screens that manage actions in TS_ACTION, each keyed by FUNCNO and ACTID and
 * shown under functions (TS_FUNCTION) and modules (TS_MODULE). Handlers take request parameters
 * from the ActionContext, check the caller's rights through checkAuth, run SQL through DBDYDao,
 * DBOperate or DBHelper, and mostly write JSON to the response, usually as flat zTree node lists
 * linked by pId. ORDIDX holds the order of actions within a function: save appends a new action at
 * the end, and sort takes the moved row out of its old slot before opening a slot at the new one.
 * Deleting an action also clears its ACTID bits from operator and role RIGHTVAL. During a call,
 * save and delete write the instance fields isAdd and userpo and the inherited pid and po.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.DBHelper;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.elnolia.platform.system.OpBase;
import com.elnolia.platform.util.SessionUtil;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * 业务功能管理
 */
@Service(name = "sys.action", description = "功能管理")
public class ActionServices extends BusinessServices{

    // 登录用户的信息
    private UserBean userpo = null;

    /**
     * Set to true only on the add path of save, where it picks "insert" or "update" as the
     * operation name passed to log.
     */
    private boolean isAdd = false;

    // 业务功能类
    private final String authFuncNo = "sys.action";

    /**
     * @param ac Actioncontext
     * @return int 1
     */
    public int init(ActionContext ac) throws Exception {
        // Requires right value 1 on sys.action, then stores the function number under tabLogo and
        // the form path under FORMNAME in the context; returns 1 instead of the 88 that handlers
        // writing their own response return.
        checkAuth(ac, authFuncNo, 1);
        ac.setObjValue("tabLogo", authFuncNo);
        ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/action_main.html");
        return 1;
    }

    /**
     * 业务功能模块保存
     * 这里分别分为三类：
     * 1、新增，
     * 2、修改，
     * 3、调整排序
     * @param ac
     * @return
     * @throws Exception
     */
    public int save(ActionContext ac) throws Exception{
        userpo =  (UserBean)ac.getObjValue("SESSION_USER_BEAN");
        HttpServletRequest request = ac.getHttpRequest();
        // The key list FUNCNO,ACTID tells DBDYDao which columns identify the row for insert and
        // update; CMD, read next, also comes from the request.
        DBDYPO po = new DBDYPO("TS_ACTION", "FUNCNO,ACTID",request); //DBDYPO 封装了前台传递的参数
        int result=0;
        // Add path, guarded by right value 2.
        if ("A".equals(po.get("CMD"))){
            checkAuth(ac, authFuncNo, 2);
            isAdd = true;
            // The new row goes last in its function: ORDIDX is the count of rows with the same
            // FUNCNO plus one, e.g. three existing actions give ORDIDX 4.
            String ordidx =DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),"SELECT COUNT(1) FROM TS_ACTION WHERE FUNCNO='"+escapeSql(String.valueOf(po.get("FUNCNO")))+"'").toString();
            po.set("ORDIDX",Integer.valueOf(ordidx)+1);
            result = DBDYDao.insert(ac.getConnection(), po);
        } else if ("U".equals(po.get("CMD"))){
            // Update path, guarded by right value 4; when checkKeyUpdate returns false the save
            // goes through saveWithKeyUpdate, otherwise through a plain keyed update.
            checkAuth(ac, authFuncNo, 4);
            if(!checkKeyUpdate(ac.getHttpRequest(),po)){
                result = saveWithKeyUpdate(ac,null,po);
            }else{
                result = DBDYDao.update(ac.getConnection(), po);
            }
        }else if(request.getParameter("moveType")!=null&&!"".equals(request.getParameter("moveType"))){
            checkAuth(ac, authFuncNo, 4);
            result=sort(ac);
            // For a reorder the log key is the selected node id, in FUNCNO_ACTID form.
            pid=request.getParameter("selectedid");
            if(result==0){
                setMessage(ac,"保存失败");
                log(ac,"W",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","更新功能表排序失败!");
                return 0;
            }
            setMessage(ac,"保存成功");
            log(ac,"I",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","更新功能表排序成功!");
            return 88;
        }

        // For add and update the log key joins FUNCNO and ACTID with a hyphen, e.g. F01 and 4 give
        // "F01-4".
        pid = po.get("FUNCNO").toString() + "-" + po.get("ACTID").toString();
        if(result == 0){
            setMessage(ac,"保存失败");
            log(ac,"W",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","保存功能表失败!");
            return 0;
        }else{
            //添加和更新成功
            log(ac,"I",Constants.SYS_SYSTEM_TYPE,po.getTableName(),pid,isAdd?"insert":"update","保存功能表成功!");
            // On success the saved row goes back as one node in the same shape list2ZTreeString
            // builds for actions.
            String jsonString = po2ZTreeString(po);
            ac.getHttpResponse().getWriter().write(jsonString);
        }

        return 88;
    }

    /**
     * 移动功能表
     * @param ac
     * @return
     * @throws Exception
     */
    public int sort(ActionContext ac) throws Exception{
        checkAuth(ac, authFuncNo, 4);
        HttpServletRequest request = ac.getHttpRequest();
        String moveType = request.getParameter("moveType");
        String targetid = request.getParameter("targetid");
        // Both ids have the form FUNCNO_ACTID and are split on "_"; an id with no "_" throws
        // ArrayIndexOutOfBoundsException, and a non-numeric ACTID part throws
        // NumberFormatException at Integer.valueOf.
        String targetFuncId = targetid.split("_")[0];
        String targetActId = targetid.split("_")[1];
        String selectedid = request.getParameter("selectedid");
        String selectedFuncId = selectedid.split("_")[0];
        String selectedActId = selectedid.split("_")[1];
        DBDYPO spo = new DBDYPO("TS_ACTION","FUNCNO,ACTID");
        // Loads the selected row; taking [0] assumes it exists. setKeyField below makes the later
        // update match on FUNCNO and ACTID.
        spo = DBDYDao.selectBySQL(ac.getConnection(), "SELECT * FROM TS_ACTION WHERE FUNCNO='" + escapeSql(selectedFuncId) + "' AND ACTID="

                + Integer.valueOf(selectedActId))[0];
        spo.setKeyField("FUNCNO,ACTID");
        String selectedOrdidx = spo.get("ORDIDX").toString();
        int result= 0;
        //下层移动
        if("next".equals(moveType)){
            // 先将其移除
            updateOldSiblingOrder(ac, selectedFuncId, selectedActId, selectedOrdidx);
            //移动后功能表的ordidx
            String sql = "SELECT ORDIDX FROM TS_ACTION WHERE FUNCNO='" + escapeSql(targetFuncId) + "' AND ACTID=" + Integer.valueOf(targetActId);
            // The target's ORDIDX is read after the gap is closed, so it reflects the shift.
            // Example, one function: selected at 2, target at 5, "next". Rows above 2 drop one, so
            // the target is now 4. Rows at 5 or above shift up, and the selected row gets 5, right
            // after the target.
            Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
            // 再增加其位置
            updateNewSiblingOrder(ac, targetFuncId, targetActId, String.valueOf(Integer.valueOf(targetOrdidx.toString()) + 1));
            spo.set("ORDIDX",Integer.valueOf(targetOrdidx.toString())+1);
            // Writing spo's ORDIDX also overrides any shift updateNewSiblingOrder applied to the
            // selected row's own stored value.
            result = DBDYDao.update(ac.getConnection(),spo);

        }
        //上层移动
        if("prev".equals(moveType)){
            // 先将其移除
            updateOldSiblingOrder(ac, selectedFuncId, selectedActId, selectedOrdidx);
            //调整后该功能表应在的位置
            String sql = "SELECT ORDIDX FROM TS_ACTION WHERE FUNCNO='" + escapeSql(targetFuncId) + "' AND ACTID=" + Integer.valueOf(targetActId);
            // Same example with "prev": the target is re-read as 4, rows at 4 or above shift up so
            // the target becomes 5, and the selected row gets 4, just before it.
            Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
            // 再增加其位置
            updateNewSiblingOrder(ac, targetFuncId, targetActId, targetOrdidx.toString());
            spo.set("ORDIDX",Integer.valueOf(targetOrdidx.toString()));
            result = DBDYDao.update(ac.getConnection(),spo);
        }

        // The update count of the selected row; it stays 0 when moveType is neither "next" nor
        // "prev", and save treats 0 as failure.
        return result;

    }

    /**
     * 将同一功能下排在被移动项之后的功能表序号减一
     * @param ac
     * @param selectedFuncId
     * @param selectedActId
     * @param oldOrdidx
     * @return
     */
    private int updateOldSiblingOrder(ActionContext ac, String selectedFuncId, String selectedActId, String oldOrdidx){
        // Closes the gap in the moved row's function: each row whose ORDIDX is greater than
        // oldOrdidx moves up one, e.g. 1,2,3,4 with 2 removed becomes 1,2,3. oldOrdidx is the
        // value just read from the table.
        String updateSql = "UPDATE TS_ACTION SET ORDIDX=ORDIDX-1 WHERE FUNCNO='" + escapeSql(selectedFuncId) + "' AND ORDIDX>"
                + oldOrdidx;



        return DBOperate.execute(ac.getConnection(), updateSql);
    }

    // 将目标功能下序号不小于新位置的功能表序号加一
    private int updateNewSiblingOrder(ActionContext ac, String targetFuncId, String targetActId, String newOrdidx){
        // Frees position newOrdidx in the target function by moving every row whose ORDIDX is at
        // least newOrdidx down one, e.g. 1,2,3 opening 2 gives 1,3,4.
        String updateSql = "UPDATE TS_ACTION SET ORDIDX=ORDIDX+1 WHERE FUNCNO='" + escapeSql(targetFuncId) + "' AND ORDIDX>="
                + newOrdidx;
        return DBOperate.execute(ac.getConnection(), updateSql);
    }

    public int query(ActionContext ac) throws Exception{

        // The autocommit flag is read before the close so that the connection from
        // getConnectionWithTrans keeps the same mode; all queries below run on that replacement
        // connection.
        boolean autoCommit = ac.getConnection().getAutoCommit();
        DBConn.closeConnection(ac.getConnection());
        ac.setConection(DBHelper.getConnectionWithTrans(autoCommit));

        String appCode = ac.getHttpRequest().getParameter("APP_CODE");
        String actionSql = "SELECT * FROM TS_ACTION A WHERE 1=1";
        String functionSql = "SELECT * FROM TS_FUNCTION A WHERE 1=1";
        String moduleSql = "SELECT * FROM TS_MODULE WHERE 1=1";
        // With APP_CODE set, modules are filtered directly, functions through their module and
        // actions through their function and module; a blank value returns all rows.
        if (StringUtils.isNotBlank(appCode)){
            actionSql += " AND EXISTS(SELECT 1 FROM TS_FUNCTION B,TS_MODULE C WHERE A.FUNCNO=B.FUNCNO AND B.MODULENO=C.MODULENO AND C.APP_CODE='"+escapeSql(appCode)+"')";
            functionSql += " AND EXISTS(SELECT 1 FROM TS_MODULE B WHERE A.MODULENO=B.MODULENO AND B.APP_CODE='"+escapeSql(appCode)+"')";
            moduleSql += " AND APP_CODE='"+escapeSql(appCode)+"'";
        }
        // ORDIDX ordering gives the order of siblings in the tree; modules are grouped by APP_CODE
        // first.
        actionSql += " ORDER BY ORDIDX";
        functionSql += " ORDER BY ORDIDX";
        moduleSql += " ORDER BY APP_CODE,ORDIDX";

        List<DBDYPO> actionList = DBDYDao.selectBySQL2List(ac.getConnection(), actionSql);
        List<DBDYPO> moduleList = DBDYDao.selectBySQL2List(ac.getConnection(), moduleSql);
        List<DBDYPO> funcList = DBDYDao.selectBySQL2List(ac.getConnection(), functionSql);
        // TREETYPE "AUTH" builds the permission tree together with role and operator rights; any
        // other value, including none, gives the plain tree.
        String type = request.getParameter("TREETYPE");
        String jsonString = "";
        if ("AUTH".equals(type)){
            String roleid = ac.getHttpRequest().getParameter("ROLEID");
            String opno = ac.getHttpRequest().getParameter("OPNO");
            List<DBDYPO> roleAuthList = null;
            if (!this.StringIsNullOrEmpty(roleid)){
                roleAuthList = DBDYDao.selectBySQL2List(ac.getConnection(), "SELECT * FROM TS_ROLEAUTHORITY WHERE ROLEID='"+escapeSql(roleid)+"'");
            }
            List<DBDYPO> userAuthList = null;
            if (!this.StringIsNullOrEmpty(opno)){
                // With OPNO given, role rights come from all roles of that operator through
                // TS_OPROLE and replace any ROLEID result, and operator rights come from
                // TS_OPAUTHORITY.
                roleAuthList = DBDYDao.selectBySQL2List(ac.getConnection(), "SELECT * FROM TS_ROLEAUTHORITY WHERE ROLEID IN (SELECT ROLEID FROM TS_OPROLE WHERE OPNO='"+escapeSql(opno)+"')");
                userAuthList = DBDYDao.selectBySQL2List(ac.getConnection(), "SELECT * FROM TS_OPAUTHORITY WHERE OPNO='"+escapeSql(opno)+"'");
            }
            jsonString = list2ZTreeStringWithAuth(ac,actionList,moduleList,funcList,roleAuthList,userAuthList);
        }else{
            jsonString = list2ZTreeString(actionList,moduleList,funcList);
        }

        ac.getHttpResponse().getWriter().write(jsonString);

        return 88;
    }

    /**
     * 功能信息查询
     *
     * @param ac Actioncontext
     * @return 88
     */
    public int queryActionInfo(ActionContext ac) throws Exception{
        // Returns every action of one FUNCNO, ordered by ORDIDX, as a JSON array; a missing FUNCNO
        // becomes the literal text null inside the SQL literal.
        String funcNo = ac.getHttpRequest().getParameter("FUNCNO");
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM TS_ACTION WHERE FUNCNO='" + escapeSql(funcNo) + "' ORDER BY ORDIDX");
        List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());
        String jsonString = FastJsonUtil.dbdypoList2JsonString(list);
        ac.getHttpResponse().getWriter().write(jsonString);
        return 88;
    }

    /**
     * 业务功能删除
     * @param ac
     * @return
     * @throws Exception
     */
    public int delete(ActionContext ac) throws Exception{
        //业务功能删除的权限
        checkAuth(ac,authFuncNo,8);
        // FUNCNO holds comma-separated FUNCNO_ACTID keys; one leading "_", the function node
        // prefix, is stripped, and empty entries such as one after a trailing comma are skipped.
        String key = ac.getHttpRequest().getParameter("FUNCNO");
        if(key.indexOf("_")==0){
            key=key.substring(1);
        }
        String[] keys = null;
        if(key!=null){
            keys = key.split(",");
        }
        for(String k :keys){
            if(!"".equals(k)){
                po = new DBDYPO("TS_ACTION", "FUNCNO,ACTID");
                po.set("FUNCNO",k.split("_")[0]);
                po.set("ACTID",k.split("_")[1]);
                // 删除功能表的时候应同时去掉业务权限表OPAUTHORITY和角色权限表ROLEAUTHORITY中该操作的权限位，功能的其他操作权限保留
                String sql2 = "UPDATE TS_OPAUTHORITY SET RIGHTVAL=RIGHTVAL&~? WHERE FUNCNO=?";
                String sql3 = "UPDATE TS_ROLEAUTHORITY SET RIGHTVAL=RIGHTVAL&~? WHERE FUNCNO=?";
                // 去掉该操作的权限位
                DBHelper.update(ac.getConnection(), sql2, Integer.valueOf(po.get("ACTID").toString()), po.get("FUNCNO"));
                DBHelper.update(ac.getConnection(), sql3, Integer.valueOf(po.get("ACTID").toString()), po.get("FUNCNO"));
                int result = DBDYDao.delete(ac.getConnection(), po);
                //删除不成功
                if(result==0){
                    // The first failed delete stops the loop and returns 0; the message names the
                    // ACTNAME if the row can still be read, otherwise the raw key.
                    DBDYPO p[] = DBDYDao.selectByID(ac.getConnection(),po);
                    if(p!=null&&p.length>0){
                        setMessage(ac,"删除功能表<" + p[0].get("ACTNAME") + ">出错，请稍候再试");
                    } else {
                        setMessage(ac,"删除功能表<" + k + ">出错，请稍候再试");
                    }
                    log(ac,"W", Constants.SYS_SYSTEM_TYPE,po.getTableName(),k,"delete","删除功能表失败!");
                    return 0;
                } else {
                    //删除业务功能成功
                    log(ac,"I", Constants.SYS_SYSTEM_TYPE,po.getTableName(),k,"delete","删除功能表成功!");
                }
            }
        }
        setMessage(ac,"删除成功");
        return 88;
    }


    /**
     * 选择具体的业务功能
     * @param ac
     * @return
     * @throws Exception
     */
    public int goTo(ActionContext ac) throws Exception{
        // A non-empty FUNCNO opens an existing action for editing, guarded by right 1 on read-only
        // pages and 4 otherwise. Without it a blank add form is returned, guarded by 2.
        String key = ac.getHttpRequest().getParameter("FUNCNO");
        DBDYPO po = new DBDYPO("TS_ACTION", "FUNCNO,ACTID", ac.getHttpRequest());
        if(key!=null&&!"".equals(key)){
            //判断当前页面的操作类型
            if("read".equals(ac.getStringValue("RESOURCE_AUTH"))){
                checkAuth(ac,authFuncNo,1);
            }else{
                checkAuth(ac,authFuncNo,4);
            }
            // The key values come from the request through the DBDYPO; taking [0] assumes the row
            // exists.
            po = DBDYDao.selectByID(ac.getConnection(),po)[0];
            Object funcName = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), "SELECT FUNCNAME FROM TS_FUNCTION WHERE FUNCNO='"+ escapeSql(String.valueOf(po.get("FUNCNO"))) + "'");
            // An action whose function row is missing gets an empty FUNCNAME.
            if(funcName==null){
                funcName = "";
            }
            po.set("FUNCNAME",funcName);
            po.setCmd("U");
        }else{
            checkAuth(ac,authFuncNo,2);
            po.setCmd("A");
        }
        String jsonString = po2JsonString(po);
        ac.getHttpResponse().getWriter().write(jsonString);
        return 88;
    }

    public int insertExportData(ActionContext ac) throws Exception{
        return 1;
    }

    // 转义SQL字符串常量中的单引号
    private String escapeSql(String value){
        // Doubles single quotes so the value stays inside a quoted SQL literal, e.g. a'b becomes
        // a''b; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 将DBDYPO对象转换成Json对象
     * @param po
     * @return
     */
    private String po2JsonString(DBDYPO po){
        // Field names are put into a HashSet to drop duplicates, so JSON key order follows the
        // set's iteration. Each value is written as a string, with null as "".
        Set fieldSet = new HashSet();
        Iterator iterator = po.getFieldList().iterator();
        while (iterator.hasNext()){
            Object fieldName = iterator.next();
            fieldSet.add(fieldName);
        }

        JSONObject jsonObject = new JSONObject();
        iterator =  fieldSet.iterator();
        while (iterator.hasNext()){
            Object fieldName = iterator.next();
            String value = po.get(fieldName.toString()) == null ? "" : po.get(fieldName.toString()).toString();
            jsonObject.put(fieldName.toString(),value);
        }

        jsonObject.put("result","操作成功");

        return jsonObject.toString();
    }

    /**
     * 功能信息po转json格式
     * @param po
     * @return
     */
    private String po2ZTreeString(DBDYPO po){

        JSONObject jsonObject = new JSONObject();

        // Ids match the action nodes of list2ZTreeString: id FUNCNO_ACTID, parent "_" plus FUNCNO.
        jsonObject.put("id",po.get("FUNCNO") + "_" + po.get("ACTID"));
        jsonObject.put("pId","_"+po.get("FUNCNO"));
        jsonObject.put("name",po.get("ACTNAME")+"("+po.get("ACTID")+")");
        jsonObject.put("click","getActionObject('"+po.get("FUNCNO")+"','"+po.get("ACTID")+"')");
        jsonObject.put("isParent",false);

        jsonObject.put("result","操作成功");

        return jsonObject.toString();
    }

    /**
     * 将list列表转成ZTree数据格式
     * @param list
     * @return
     */
    private String list2ZTreeString(List<DBDYPO> list,List<DBDYPO> moduleList,List<DBDYPO> funcList){
        // 生成json格式
        JSONArray jsonArray = new JSONArray();

        // Builds one flat array that zTree links by pId: modules, then functions, then actions. A
        // null moduleList returns "[]" even when the other lists have rows.
        if (moduleList == null) return jsonArray.toString();

        Iterator moduleIterator = moduleList.iterator();
        while (moduleIterator.hasNext()){
            DBDYPO po = (DBDYPO) moduleIterator.next();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",po.get("MODULENO"));
            jsonObject.put("pId",po.get("PARENTMODULENO"));
            // A module with an APP_CODE gets it in brackets before its name.
            jsonObject.put("name",(po.get("APP_CODE")==null?"":"["+po.get("APP_CODE")+"]")+po.get("MODULENAME"));
            jsonObject.put("isParent",true);
            jsonObject.put("dtype","G");

            jsonArray.add(jsonObject);
        }

        if (funcList != null) {
            Iterator funcIterator = funcList.iterator();
            while (funcIterator.hasNext()){
                DBDYPO po = (DBDYPO) funcIterator.next();

                JSONObject jsonObject = new JSONObject();
                // The "_" prefix keeps function ids apart from module ids; action pIds use the
                // same form, and delete strips it from its input.
                jsonObject.put("id","_"+po.get("FUNCNO"));
                jsonObject.put("pId",po.get("MODULENO"));
                jsonObject.put("name",po.get("FUNCNAME"));
                jsonObject.put("click","setFuncInfo('"+po.get("FUNCNO")+"','"+po.get("FUNCNAME")+"("+po.get("FUNCNO")+")"+"')");
                jsonObject.put("isParent",true);
                jsonObject.put("dropInner",false);
                jsonObject.put("drag",false);
                jsonObject.put("iconOpen","/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_open.png");
                jsonObject.put("iconClose","/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_close.png");
                jsonObject.put("dtype","F");

                jsonArray.add(jsonObject);
            }
        }

        if(list != null) {
            Iterator iterator = list.iterator();

            while (iterator.hasNext()){
                DBDYPO po = (DBDYPO) iterator.next();

                JSONObject jsonObject = new JSONObject();

                // E.g. FUNCNO F01 and ACTID 4 give id "F01_4", name ACTNAME followed by "(4)", and
                // parent "_F01".
                jsonObject.put("id",po.get("FUNCNO") + "_" + po.get("ACTID"));
                jsonObject.put("pId","_"+po.get("FUNCNO"));
                jsonObject.put("name",po.get("ACTNAME")+"("+po.get("ACTID")+")");
                jsonObject.put("click","getActionObject('"+po.get("FUNCNO")+"','"+po.get("ACTID")+"')");
                jsonObject.put("isParent",false);
                jsonObject.put("dropInner",false);
                jsonObject.put("icon","/e9common/jquery/ztree/css/zTreeStyle/img/diy/3.png");
                jsonObject.put("dtype","A");

                jsonArray.add(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Scans the array by id so each function is added once, even when allMenuList lists its FUNCNO
     * several times; unlike the plain tree it sets no click handler or dtype.
     */
    private void addFuncToJsonArray(JSONArray jsonArray,DBDYPO po){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id","_"+po.get("FUNCNO"));
        jsonObject.put("pId",po.get("MODULENO"));
        jsonObject.put("name",po.get("FUNCNAME"));
        jsonObject.put("isParent",true);
        jsonObject.put("drag",false);
        jsonObject.put("iconOpen","/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_open.png");
        jsonObject.put("iconClose","/e9common/jquery/ztree/css/zTreeStyle/img/diy/1_close.png");
        boolean exist = false;
        for(int i=0;i<jsonArray.size();i++){
            JSONObject obj = jsonArray.getJSONObject(i);
            if(obj.get("id").equals("_"+po.get("FUNCNO"))){
                exist = true;
            }
        }
        if(!exist){
            jsonArray.add(jsonObject);
        }
    }

    /**
     * Action ids here use "=" instead of "_". The super user gets every action. Anyone else gets
     * an action only when all of its ACTID bits are in allRightVal, e.g. 6 & 4 = 4 keeps ACTID 4,
     * while 6 & 1 = 0 drops ACTID 1. allRightVal is null only on the super-user path, where it is
     * not parsed.
     */
    private void addActionToJsonArray(JSONArray jsonArray,DBDYPO po,ActionContext ac,String allRightVal){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",po.get("FUNCNO") + "=" + po.get("ACTID"));
        jsonObject.put("pId","_"+po.get("FUNCNO"));
        jsonObject.put("name",po.get("ACTNAME")+"("+po.get("ACTID")+")");
        jsonObject.put("isParent",false);
        jsonObject.put("dropInner",false);
        jsonObject.put("icon","/e9common/jquery/ztree/css/zTreeStyle/img/diy/3.png");
        jsonObject.put("actid",po.get("ACTID"));
        jsonObject.put("funcNo",po.get("FUNCNO"));
        String actId = po.get("ACTID").toString();
        boolean exist = false;
        for(int i=0;i<jsonArray.size();i++){
            JSONObject obj = jsonArray.getJSONObject(i);
            if(obj.get("id").equals(po.get("FUNCNO") + "=" + po.get("ACTID"))){
                exist = true;
            }
        }
        if(!exist){
            if(Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))){
                jsonArray.add(jsonObject);
            }else if((Integer.valueOf(allRightVal)&Integer.valueOf(actId))==Integer.valueOf(actId)){
                jsonArray.add(jsonObject);
            }
        }
    }

    private String list2ZTreeStringWithAuth(ActionContext ac,List<DBDYPO> actionList,List<DBDYPO> moduleList,List<DBDYPO> funcList,List<DBDYPO> roleAuthList,List<DBDYPO> userAuthList){
        // authMap is the session's right values keyed by FUNCNO; allMenuList holds the role rights
        // OpBase returns for the current operator, which decide which functions and actions
        // appear.
        Map authMap = (Map)ac.getHttpSession().getAttribute("SESSION_AUTH_MAP");
        OpBase op = new OpBase(true);
        List<DBDYPO> allMenuList = op.getRoleAuthByOpNo(SessionUtil.getOpno(ac));
        JSONArray jsonArray = new JSONArray();
        if (moduleList == null) return jsonArray.toString();
        Iterator moduleIterator = moduleList.iterator();
        while (moduleIterator.hasNext()){
            DBDYPO po = (DBDYPO) moduleIterator.next();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",po.get("MODULENO"));
            jsonObject.put("pId",po.get("PARENTMODULENO"));
            jsonObject.put("name",(po.get("APP_CODE")==null?"":"["+po.get("APP_CODE")+"]")+po.get("MODULENAME"));
            jsonObject.put("drag",false);
            jsonObject.put("isParent",true);
            jsonArray.add(jsonObject);
        }
        if (funcList != null) {
            Iterator functionIterator = funcList.iterator();
            while (functionIterator.hasNext()){
                DBDYPO po = (DBDYPO) functionIterator.next();
                // Function nodes are added only when allMenuList is not null, for the super user
                // too.
                if(allMenuList!=null){
                    if(Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))){
                        addFuncToJsonArray(jsonArray,po);
                    }else{
                        Iterator iterator = allMenuList.iterator();
                        while (iterator.hasNext()){
                            DBDYPO menu = (DBDYPO) iterator.next();
                            String key = menu.get("FUNCNO").toString();
                            if(key.equals(po.get("FUNCNO"))){
                                addFuncToJsonArray(jsonArray,po);
                            }
                        }
                    }
                }

            }
        }

        if(actionList != null) {
            Iterator iterator = actionList.iterator();
            while (iterator.hasNext()){
                DBDYPO po = (DBDYPO) iterator.next();
                if(Constants.SUPER_USER_NAME.equals(SessionUtil.getOpno(ac))){
                    addActionToJsonArray(jsonArray,po,ac,null);
                }else{
                    if(allMenuList!=null){
                        Iterator menuIterator = allMenuList.iterator();
                        while (menuIterator.hasNext()){
                            DBDYPO menu = (DBDYPO) menuIterator.next();
                            String key = menu.get("FUNCNO").toString();
                            // A function missing from authMap gets "0", so none of its actions
                            // pass the bit test.
                            Object o = authMap.get(key);
                            String allRightVal = o==null?"0":o.toString();
                            if(key.equals(po.get("FUNCNO"))){
                                addActionToJsonArray(jsonArray,po,ac,allRightVal);
                            }
                        }
                    }
                }

            }

        }
        JSONArray roleAuthArr = new JSONArray();
        if (roleAuthList != null){
            //如果相同的功能项累加，且权限并起来
            Map<String, Integer> map = new HashMap<String, Integer>();
            Iterator iterator = roleAuthList.iterator();
            while (iterator.hasNext()){
                DBDYPO po = (DBDYPO) iterator.next();
                String key = po.get("FUNCNO").toString();
                Integer rightVal = Integer.valueOf(po.get("RIGHTVAL").toString());
                if (map.get(key) != null){
                    rightVal = rightVal |  map.get(key);
                }
                map.put(key, rightVal);
            }
            // HashMap iteration order is unspecified, so the order of the JSON entries is not
            // fixed.
            iterator = map.keySet().iterator();
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                Integer value = map.get(key);

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("id",key);
                jsonObject.put("rightVal",value);

                roleAuthArr.add(jsonObject);
            }
        }
        JSONArray userAuthArr = new JSONArray();
        // Same OR merge as for role rights, applied to the operator's own rights.
        if (userAuthList != null){
            //如果相同的功能项累加，且权限并起来
            Map<String, Integer> map = new HashMap<String, Integer>();
            Iterator iterator = userAuthList.iterator();
            while (iterator.hasNext()){
                DBDYPO po = (DBDYPO) iterator.next();
                String key = po.get("FUNCNO").toString();
                Integer rightVal = Integer.valueOf(po.get("RIGHTVAL").toString());
                if (map.get(key) != null){
                    rightVal = rightVal |  map.get(key);
                }
                map.put(key, rightVal);
            }
            iterator = map.keySet().iterator();
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                Integer value = map.get(key);

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("id",key);
                jsonObject.put("rightVal",value);

                userAuthArr.add(jsonObject);
            }
        }

        // The reply is one object holding treeNodes, roleAuthNodes and userAuthNodes; the last two
        // are empty arrays when their list is null.
        JSONObject obj = new JSONObject();
        obj.put("treeNodes",jsonArray);
        obj.put("roleAuthNodes",roleAuthArr);
        obj.put("userAuthNodes",userAuthArr);
        return obj.toString();
    }
}
