/*
 * Manages templates in TB_TPL and their items in TB_TPLITEM for the system admin pages. init,
 * popModel, goTo and gotoTemplate choose an HTML form and place a bean in the context. save
 * inserts or updates one template row by its CMD value, and query only builds SQL in querySql for
 * the base class. saveTemplate replaces all items of a template with a JSON list from the request,
 * and loadTemplate writes them back as JSON. delete removes a template's items before the template
 * itself. After saveTemplate, and after delete when both name and ACTTYPE are non-blank, the
 * CodeNameConvert cache entry keyed by template name and ACTTYPE is cleared.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.elnolia.platform.common.CodeNameConvert;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.GenID;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.json.FastJsonUtil;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.service.MessageService;

import java.sql.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 系统管理--模板服务类
 * 
 */

@Service(name = "form.model", description = "模板服务类")
public class ModelServices extends BusinessServices {
    /**
     * Holds the session user set at the start of save, whose operator number is stamped on the
     * saved row.
     */
    private UserBean userpo = null;
    /**
     * Set to true in the add branch of save and read afterwards to choose "insert" or "update" for
     * the log.
     */
    private boolean isAdd = false;
    private final String authFuncNo = "form.model";

    // 初始化
    public int init(ActionContext ac) throws Exception {
        checkAuth(ac, this.authFuncNo, 1);
        ac.setObjValue("tabLogo", this.authFuncNo);
        ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/model_main.html");
        return 1;
    }

    // 模板弹出页面
    public int popModel(ActionContext ac) throws Exception {
        checkAuth(ac, this.authFuncNo, 1);
        ac.setObjValue("tabLogo", this.authFuncNo);
        ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/pop_model.html");
        // The bean has an empty table name and key and carries only the request parameters, so the
        // popup page can show what was sent.
        DBDYPO po = new DBDYPO("", "", request);
        ac.setObjValue("BEAN", po);
        return 1;

    }

    // 保存模板信息
    public int save(ActionContext ac) throws Exception {
        userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
        HttpServletRequest request = ac.getHttpRequest();
        DBDYPO po = new DBDYPO("TB_TPL", "TPLID", request); // 当前bean
        // OPNO and OPTIME are stamped on both insert and update; if the context holds no
        // SESSION_USER_BEAN, this line throws NullPointerException.
        po.set("OPNO", userpo.getSysUserPO().getOpNo());
        po.set("OPTIME", new Date(new java.util.Date().getTime()));
        int result = 0;
        // CMD values other than A and U leave result at 0, which is reported and logged as a
        // failed save.
        if ("A".equals(po.get("CMD"))) { // 新增
            checkAuth(ac, this.authFuncNo, 2);
            this.isAdd = true;

            // The new TPLID overwrites any id sent with the request, and pid below then picks up
            // this generated value.
            po.set("TPLID", GenID.genIdString("P", 20));
            result = DBDYDao.insert(ac.getConnection(), po);
        }
        else if ("U".equals(po.get("CMD"))) { // 修改

            checkAuth(ac, this.authFuncNo, 4);

            result = DBDYDao.update(ac.getConnection(), po);

        }
        super.pid = po.get("TPLID").toString();
        if (result == 0) {
            this.setMessage(ac, "保存失败");
            super.log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid,
                    this.isAdd ? "insert" : "update", "保存模板失败!");
            return 0;
        }
        this.setMessage(ac, "保存成功");
        super.log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), pid,
                this.isAdd ? "insert" : "update", "保存模板成功!");

        return 88;

    }

    public int query(ActionContext ac) throws Exception {
        checkAuth(ac, this.authFuncNo, 1);
        StringBuffer sql = new StringBuffer();

        String tplName = request.getParameter("TPLNAME");
        String remark = request.getParameter("REMARK");
        String tblType = request.getParameter("TBLTYPE");

        sql.append("SELECT * FROM TB_TPL WHERE 1=1");
        // TPLNAME and REMARK are substring matches and TBLTYPE is an exact match; all three double
        // their single quotes before being quoted.
        if (!StringIsNullOrEmpty(tplName)) {
            sql.append(" AND TPLNAME LIKE '%" + StringUtils.replace(tplName, "'", "''") + "%'");
        }
        if (!StringIsNullOrEmpty(remark)) {
            sql.append(" AND REMARK LIKE '%" + StringUtils.replace(remark, "'", "''") + "%'");
        }
        if (StringUtils.isNotBlank(tblType)) {
            sql.append(" AND TBLTYPE = '" + StringUtils.replace(tblType, "'", "''") + "'");
        }
        sql.append(order(ac, "", ""));
        super.querySql = sql.toString();
        // Registers a code-to-name conversion so that ACTTYPE values in the results are shown
        // through the cached MODEL_TYPE code list from SYSCODE.
        addNameCodeConvert("ACTTYPE", CodeNameConvert.getCachedData("SYSCODE", "MODEL_TYPE"), "A");
        return 88;
    }

    // 删除表单信息
    public int delete(ActionContext ac) throws Exception {
        checkAuth(ac, this.authFuncNo, 8);
        // TPLID may carry several ids separated by commas; empty pieces are skipped, and a missing
        // parameter deletes nothing but still reports success.
        String key = ac.getHttpRequest().getParameter("TPLID");
        String ids[] = null;
        if (key != null) {
            ids = key.split(",");
        }
        if (ids != null) {
            for (String id : ids) {
                if (!"".equals(id)) {
                    po = new DBDYPO("TB_TPL", "TPLID");
                    po.set("TPLID", id);
                    // 删除词条信息
                    DBOperate.execute(ac.getConnection(),
                            "DELETE FROM TB_TPLITEM WHERE TPLID='" + StringUtils.replace(id, "'", "''") + "'");
                    // 删除模板信息
                    DBDYPO[] pos = DBDYDao.selectByID(ac.getConnection(), po);
                    // Name and ACTTYPE are read before the delete, while the row still exists,
                    // because they make up the cache key cleared below.
                    String tplName = "", actType = "";
                    if (pos != null && pos.length > 0) {
                        tplName = ObjectUtils.toString(pos[0].get("TPLNAME"));
                        actType = ObjectUtils.toString(pos[0].get("ACTTYPE"));
                    }
                    // The items of this template were already deleted above, so a failed template
                    // delete returns 0 after that step, and ids handled earlier in the loop stay
                    // deleted.
                    int result = DBDYDao.delete(ac.getConnection(), po);
                    if (result == 0) {
                        // After a failed delete the row is read again so the message can show the
                        // template name, and the raw id is shown if no row is found.
                        DBDYPO[] pos1 = DBDYDao.selectByID(ac.getConnection(), po);
                        if (pos1 != null && pos1.length > 0) {
                            this.setMessage(ac,
                                    "删除模板<" + pos1[0].get("TPLNAME") + ">出错，请稍候再试");
                        }
                        else {
                            this.setMessage(ac, "删除模板<" + id + ">出错，请稍候再试");
                        }

                        super.log(ac, "W", Constants.SYS_SYSTEM_TYPE,
                                po.getTableName(), id, "delete", "删除系统模板失败!");
                        return 0;
                    }
                    // The cache key is name and ACTTYPE joined by a dot, for example template
                    // Invoice with ACTTYPE 01 gives Invoice.01, and it is cleared only when both
                    // parts are non-blank.
                    if (StringUtils.isNotBlank(tplName) && StringUtils.isNotBlank(actType)) {
                        CodeNameConvert.clearCache(tplName + "." + actType);
                    }

                    super.log(ac, "I", Constants.SYS_SYSTEM_TYPE,
                            po.getTableName(), id, "delete", "删除系统模板成功!");
                }
            }
        }

        this.setMessage(ac, "删除成功");

        return 88;
    }

    // 转入到指定操作界面
    public int goTo(ActionContext ac) throws Exception {
        DBDYPO po; // 当前bean

        String key = ac.getHttpRequest().getParameter("TPLID");
        ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/model_edit.html");
        po = new DBDYPO("TB_TPL", "TPLID", ac.getHttpRequest());
        // A non-empty TPLID opens an existing template: checkAuth gets 1 when RESOURCE_AUTH is
        // read and 4 otherwise.
        if (key != null && !"".equals(key)) {
            if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
                checkAuth(ac, this.authFuncNo, 1);
            }
            else {
                checkAuth(ac, this.authFuncNo, 4);
            }
            DBDYPO[] pos = DBDYDao.selectByID(ac.getConnection(), po);
            // Unlike the editing path of the metatable page, a missing row stops here with an
            // exception that names the key.
            if (pos == null || pos.length == 0) {
                throw new Exception("模板<" + key + ">不存在");
            }
            po = pos[0];
            po.setCmd("U");
        }
        else {
            checkAuth(ac, this.authFuncNo, 2);
            po.setCmd("A");
            // A new template takes its TBLTYPE from the request, so the edit form opens with the
            // type it was called for.
            po.set("TBLTYPE", ac.getHttpRequest().getParameter("TBLTYPE"));
        }
        ac.setObjValue("TB_TPL_BEAN", po);
        return 1;
    }

    // 跳转到模板编辑页面
    public int gotoTemplate(ActionContext ac) throws Exception {

        ac.setStringValue("FORMNAME", "com/elnolia/platform/system/form/template_edit.html");
        DBDYPO po = new DBDYPO("TB_TPL", "TPLID", ac.getHttpRequest());
        po = DBDYDao.selectByID(ac.getConnection(), po)[0];
        ac.setObjValue("TB_TPL_BEAN", po);
        return 1;
    }

    /**
     * Does nothing and reports 1.
     */
    public int insertExportData(ActionContext ac) throws Exception {
        return 1;
    }

    /********************************************************************
     * 函数功能 :保存模板词条信息
     * 
     * 入口参数 : ac---动作上下文.
     * 
     * 出口参数 : 提示信息.
     * 
     ********************************************************************/
    public int saveTemplate(ActionContext ac) throws Exception {
        checkAuth(ac, this.authFuncNo, 4);
        String tplId = ac.getHttpRequest().getParameter("TPLID");
        String itemData = ac.getHttpRequest().getParameter("ITEM_DATA");
        String actType = ac.getHttpRequest().getParameter("ACTTYPE");
        String tplName = ac.getHttpRequest().getParameter("TPLNAME");
        String tblType = ac.getHttpRequest().getParameter("TBLTYPE");

        if (StringUtils.isNotBlank(itemData)) {
            // Each & in the item JSON is replaced by |and| before parsing, so item values are
            // stored with that marker in place of &.
            itemData = itemData.replace("&", "|and|");
        }
        JSONArray array = JSONArray.parseArray(itemData);

        // Each JSON object becomes one DBDYPO whose fields come from the object's keys.
        List<DBDYPO> poList = FastJsonUtil.jsonArray2DbdypoList(array);
        // 给这些词条添加公共字段信息
        for (DBDYPO item : poList) {
            // Every item is pointed at TB_TPLITEM with the composite key TPLID, FLDNAME, ITEMTYPE
            // and tied to the TPLID from the request, whatever TPLID the JSON held.
            item.setTableName("TB_TPLITEM");
            item.setKeyField("TPLID, FLDNAME, ITEMTYPE");
            item.set("TPLID", tplId);
            setAddInfo(ac, item);
        }
        // 先执行删除操作
        DBOperate.execute(ac.getConnection(),
                "DELETE FROM TB_TPLITEM WHERE TPLID='" + StringUtils.replace(tplId, "'", "''") + "'");

        // 执行新增操作
        int result = DBDYDao.insert(ac.getConnection(), poList.toArray(new DBDYPO[] {}));
        // The old items were deleted before the insert, so the save replaces the item set rather
        // than merging it; on a 0 count the error goes through setErrorContext instead of
        // setMessage.
        if (result == 0) {
            ac.setErrorContext(MessageService.getMessage("MSG_SAVE_FAILURE", "模板"));
            return 0;
        }
        this.setMessage(ac, MessageService.getMessage("MSG_SAVE_SUCCESS", "模板"));
        // Uses the TPLNAME and ACTTYPE sent with the request to build the same name.actType key
        // that delete clears.
        CodeNameConvert.clearCache(tplName + "." + actType);
        return 88;
    }

    /**
     * 
     * @Description: 加载已经配置过的模板词条信息
     */
    public int loadTemplate(ActionContext ac) throws Exception {

        String tplId = ac.getHttpRequest().getParameter("TPLID");
        StringBuilder sb = new StringBuilder();
        // Quotes in TPLID are doubled before the id is placed inside the literal.
        sb.append("SELECT* FROM TB_TPLITEM WHERE TPLID='" + StringUtils.replace(tplId, "'", "''") + "'");

        List<DBDYPO> poList = DBDYDao.selectBySQL2List(ac.getConnection(), sb.toString());

        String json = FastJsonUtil.dbdypoList2JsonString(poList);
        // The JSON is written straight to the response, so the caller receives the item list
        // itself rather than a rendered form.
        ac.getHttpResponse().getWriter().print(json);
        return 88;
    }

}
