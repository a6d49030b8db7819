/*
 * Manages a tree of module groups kept in TS_MODULE, where each row points to its parent through
 * PARENTMODULENO and holds its place among its siblings in ORDIDX. init and goTo choose a form
 * template for the page, query returns the whole table as a flat array of zTree nodes, and save
 * adds, updates or moves a node and writes a JSON reply itself. Moves go through sort, which
 * shifts sibling ORDIDX values around the node being placed so numbers stay in sequence under each
 * parent. delete removes a group with its functions and their dependent rows, then delOther sweeps
 * rows whose parent is gone. Every SQL string is built by concatenation, with each quoted value
 * passed through escapeSql first.
 */
package com.elnolia.platform.system.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.bean.UserBean;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.frameext.simpledb.DBOperate;
import com.xmzy.framework.context.ActionContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 模块分组管理
 */
@Service(name = "platform.module", description = "模块分组管理")
public class ModuleServices extends BusinessServices {
    private UserBean userpo = null;
    /**
     * Set to true only in the add branch of save and read by its log calls to label entries insert
     * or update; nothing here sets it back to false.
     */
    private boolean isAdd = false;

    /**
     * 授权功能号
     */
    private final String authFuncNo = "sys.module";

    /**
     * Asks for level 1 on sys.module, the level goTo also asks for on read-only access, then names
     * the main page template.
     */
    public int init(ActionContext ac) throws Exception {
        checkAuth(ac, authFuncNo, 1);

        ac.setObjValue("tabLogo", authFuncNo);
        ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/module_main.html");
        return 1;
    }

    /**
     * Chooses the branch from the CMD value on po: "A" inserts, "U" updates, and otherwise a
     * non-empty moveType request parameter means a tree reorder handled by sort.
     */
    public int save(ActionContext ac) throws Exception {
        userpo = (UserBean) ac.getObjValue("SESSION_USER_BEAN");
        HttpServletRequest request = ac.getHttpRequest();
        // CMD, MODULENAME, PARENTMODULENO and OLDMODULENO used below are all read from this object
        // built with the request.
        DBDYPO po = new DBDYPO("TS_MODULE", "MODULENO", request);
        int result = 0;
        if ("A".equals(po.get("CMD"))) {
            checkAuth(ac, authFuncNo, 2);
            this.isAdd = true;
            // A fresh MODULENO is generated here, so any key sent with the request is replaced
            // before insert.
            po.set("MODULENO", genIdString(Constants.ID_PREFIX_SEC_MODULE, 20));
            // 判断当前orderid
            Object ordidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),
                    "SELECT MAX(ORDIDX) FROM TS_MODULE WHERE PARENTMODULENO='" + escapeSql(po.get("PARENTMODULENO")) + "'");
            // The new node goes last among its siblings: MAX(ORDIDX) plus one, e.g. siblings
            // numbered 1 to 3 give 4, and a parent with no children yields null, so 0 + 1 = 1.
            po.set("ORDIDX", Integer.valueOf(ordidx == null ? "0" : ordidx.toString()) + 1);
            // 判断分组名称是否已经存在
            String sql = "SELECT GROUPNAME FROM TS_MODULE WHERE MODULENAME='" + escapeSql(po.get("MODULENAME")) + "'";
            // The name check spans the whole table, not only the chosen parent; a match ends the
            // add with a message and inserts nothing.
            DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql);
            if (pos != null && pos.length > 0) {
                setMessage(ac, "分组名称已经存在");
                return 88;
            }
            result = DBDYDao.insert(ac.getConnection(), po);
        } else if ("U".equals(po.get("CMD"))) {
            checkAuth(ac, authFuncNo, 4);
            // When checkKeyUpdate returns false, the two statements repoint child modules and
            // functions from OLDMODULENO to the submitted MODULENO and are handed with po to
            // saveWithKeyUpdate; otherwise a plain update by key is done.
            if (!checkKeyUpdate(ac.getHttpRequest(), po)) {
                String sql = "update TS_MODULE set PARENTMODULENO='" + escapeSql(po.get("MODULENO")) + "' where PARENTMODULENO='"
                        + escapeSql(po.get("OLDMODULENO")) + "'";
                String sql2 = "update TS_FUNCTION set MODULENO='" + escapeSql(po.get("MODULENO")) + "' where " + "MODULENO='"
                        + escapeSql(po.get("OLDMODULENO")) + "'";
                result = saveWithKeyUpdate(ac, new String[]{sql, sql2}, po);
            } else {
                result = DBDYDao.update(ac.getConnection(), po);
            }
        } else if (request.getParameter("moveType") != null && !"".equals(request.getParameter("moveType"))) {
            checkAuth(ac, authFuncNo, 4);
            result = sort(ac);
            // For a move the logged key is the dragged node, not a value from po.
            this.pid = request.getParameter("selectedid");
            if (result == 0) {
                setMessage(ac, "保存失败");
                super.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(), this.pid,
                        this.isAdd ? "insert" : "update", "更新模块分组排序失败!");
                return 0;
            }
            // The move reply carries only a result text and po's MODULENO, not a tree node.
            JSONObject obj = new JSONObject();
            obj.put("result", "保存成功");
            obj.put("MODULENO", po.get("MODULENO"));
            ac.getHttpResponse().getWriter().write(obj.toString());
            super.log(ac, "I", Constants.SYS_SECURITY_TYPE, po.getTableName(), this.pid,
                    this.isAdd ? "insert" : "update", "更新模块分组排序成功!");
            return 88;
        }
        // Reached after add or update; pid names the saved row in the log entries below.
        this.pid = po.get("MODULENO").toString();
        if (result == 0) {
            setMessage(ac, "保存失败");
            super.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(), this.pid,
                    this.isAdd ? "insert" : "update", "保存模块分组失败!");
            return 0;
        }
        super.log(ac, "I", Constants.SYS_SECURITY_TYPE, po.getTableName(), this.pid,
                this.isAdd ? "insert" : "update", "保存模块分组成功!");
        // The reply is the saved node in the same shape as a query entry, plus a result field.
        String jsonString = po2ZTreeString(po);
        ac.getHttpResponse().getWriter().write(jsonString);
        return 88;
    }

    /**
     * Moves the node selectedid relative to targetid in one of three ways, inner, next or prev,
     * and returns 1 whatever the updates touch.
     */
    public int sort(ActionContext ac) throws Exception {
        checkAuth(ac, authFuncNo, 4);
        HttpServletRequest request = ac.getHttpRequest();
        String moveType = request.getParameter("moveType");
        String targetid = request.getParameter("targetid");
        String targetPid = request.getParameter("targetpid");
        String selectedid = request.getParameter("selectedid");
        String selectedPid = request.getParameter("selectedpid");

        DBDYPO spo = new DBDYPO("TS_MODULE", "MODULENO");
        spo = DBDYDao.selectBySQL(ac.getConnection(), "SELECT * FROM TS_MODULE WHERE MODULENO='" + escapeSql(selectedid) + "'")[0];
        spo.setKeyField("MODULENO");
        // The old position is captured before any update so the gap it leaves can be closed.
        String selectedOrdidx = spo.get("ORDIDX").toString();
        // 作为当前节点的子节点
        if ("inner".equals(moveType)) {
            // 当前节点的最大顺序号
            String sql = "SELECT MAX(ORDIDX) FROM TS_MODULE WHERE PARENTMODULENO='" + escapeSql(targetid) + "'";
            // Inner places the node last under the target: a target with children 1 and 2 gives 3,
            // one with none gives 1; the old siblings are renumbered afterwards.
            Object obj = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
            if (obj == null)
                obj = "0";
            spo.set("ORDIDX", Long.valueOf(obj.toString()) + 1);
            spo.set("PARENTMODULENO", targetid);
            DBDYDao.update(ac.getConnection(), spo);
            updateOldSiblingOrder(ac, selectedPid, selectedOrdidx);
        }
        // 作为当前节点的同级兄弟节点，插入到下方
        if ("next".equals(moveType)) {
            // The gap is closed before the target's ORDIDX is read, so the read sees shifted
            // numbers. Example: A1 B2 C3 D4, move B after C: C becomes 2 and D 3, the target reads
            // 2, D shifts to 4 and B takes 3, giving A1 C2 B3 D4.
            updateOldSiblingOrder(ac, selectedPid, selectedOrdidx);
            String sql = "SELECT ORDIDX FROM TS_MODULE WHERE MODULENO='" + escapeSql(targetid) + "'";
            Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
            // 发生变化时，新的sibling更新顺序号
            updateNewSiblingOrder(ac, targetPid, String.valueOf(Integer.valueOf(targetOrdidx.toString()) + 1));
            spo.set("ORDIDX", Integer.valueOf(targetOrdidx.toString()) + 1);
            spo.set("PARENTMODULENO", targetPid);
            DBDYDao.update(ac.getConnection(), spo);
        }
        // 作为当前节点的同级兄弟节点，插入到上方
        if ("prev".equals(moveType)) {
            // Prev takes the target's own number and pushes the target and later siblings up.
            // Example: A1 B2 C3, move C before A: nothing follows C, A and B become 2 and 3, and C
            // takes 1.
            updateOldSiblingOrder(ac, selectedPid, selectedOrdidx);
            String sql = "SELECT ORDIDX FROM TS_MODULE WHERE MODULENO='" + escapeSql(targetid) + "'";
            Object targetOrdidx = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(), sql);
            // 发生变化时，新的sibling更新顺序号
            updateNewSiblingOrder(ac, targetPid, targetOrdidx.toString());
            spo.set("ORDIDX", Integer.valueOf(targetOrdidx.toString()));
            spo.set("PARENTMODULENO", targetPid);
            DBDYDao.update(ac.getConnection(), spo);
        }
        return 1;
    }

    /**
     * 更新同级兄弟节点的排序号
     */
    private int updateOldSiblingOrder(ActionContext ac, String oldParent, String oldOrdidx) {
        // 移出后，更新旧的sibling顺序号
        String updateSql = "UPDATE TS_MODULE SET ORDIDX=ORDIDX-1 WHERE PARENTMODULENO='" + escapeSql(oldParent)
                + "' AND ORDIDX>" + oldOrdidx;
        // Every sibling numbered after the removed node moves down one, so 1 2 3 4 with 2 removed
        // becomes 1 2 3; oldOrdidx comes from the row's own ORDIDX and is placed unquoted.
        return DBOperate.execute(ac.getConnection(), updateSql);
    }

    /**
     * 更新同级兄弟节点的排序号
     */
    private int updateNewSiblingOrder(ActionContext ac, String newParent, String newOrdidx) {
        // 插入前，更新新的sibling顺序号
        String updateSql = "UPDATE TS_MODULE SET ORDIDX=ORDIDX+1 WHERE PARENTMODULENO='" + escapeSql(newParent)
                + "' AND ORDIDX>=" + newOrdidx;
        // Opens a slot by moving each sibling at or after newOrdidx up one; callers then write the
        // node into that number.
        return DBOperate.execute(ac.getConnection(), updateSql);
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(Object value) {
        // Doubles every single quote so the value stays inside a '...' literal, e.g. a'b becomes
        // a''b; null turns into the text "null" through String.valueOf.
        return String.valueOf(value).replace("'", "''");
    }

    public int query(ActionContext ac) throws Exception {
        checkAuth(ac, authFuncNo, 1);
        // 模块分组树查询
        String treeType = ac.getHttpRequest().getParameter("TREETYPE");
        // Both branches run the same query ordered by ORDIDX; only the click handler in each node
        // differs.
        if ("pop".equals(treeType)) {
            StringBuffer sql = new StringBuffer();

            sql.append("SELECT * FROM TS_MODULE ORDER BY ORDIDX");

            List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());

            String jsonString = list2ZTreeStringWithPopTree(list);
            ac.getHttpResponse().getWriter().write(jsonString);
            return 88;
        } else {
            StringBuffer sql = new StringBuffer();

            sql.append("SELECT * FROM TS_MODULE ORDER BY ORDIDX");

            List<DBDYPO> list = DBDYDao.selectBySQL2List(ac.getConnection(), sql.toString());

            String jsonString = list2ZTreeString(list);
            ac.getHttpResponse().getWriter().write(jsonString);
            return 88;
        }
    }

    /**
     * Asks for level 8; MODULENO may hold several keys separated by commas, and empty entries are
     * skipped.
     */
    public int delete(ActionContext ac) throws Exception {
        checkAuth(ac, authFuncNo, 8);
        String key = ac.getHttpRequest().getParameter("MODULENO");
        String[] keys = null;
        if (key != null) {
            keys = key.split(",");
        }

        if (keys != null) {
            for (String k : keys) {
                if (!"".equals(k)) {
                    po = new DBDYPO("TS_MODULE", "MODULENO");
                    po.set("MODULENO", k);
                    // The dependent rows go first because each subquery finds FUNCNO values
                    // through TS_FUNCTION by module; once those functions were deleted, the
                    // subqueries would match nothing.
                    DBOperate.execute(ac.getConnection(),
                            "DELETE FROM TS_ACTION where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='"
                                    + escapeSql(k) + "')"); // 删除操作
                    DBOperate.execute(ac.getConnection(),
                            "DELETE FROM TS_ACTIONLOG where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='" + escapeSql(k)
                                    + "')"); // 删除操作日志
                    DBOperate.execute(ac.getConnection(),
                            "DELETE FROM TS_OPAUTHORITY where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='"
                                    + escapeSql(k) + "')"); // 删除操作权限
                    DBOperate.execute(ac.getConnection(),
                            "DELETE FROM TS_ROLEAUTHORITY where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='"
                                    + escapeSql(k) + "')"); // 删除角色权限
                    DBOperate.execute(ac.getConnection(),
                            "update TS_MENUOBJECT set FUNCNO='' where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='"
                                    + escapeSql(k) + "')"); // 清除菜单关联的功能
                    DBOperate.execute(ac.getConnection(), "DELETE FROM TS_FUNCTION WHERE MODULENO='" + escapeSql(k) + "'"); // 删除功能记录
                    int result = DBDYDao.delete(ac.getConnection(), po);
                    // Runs before the result check, so the sweep of orphaned rows happens even
                    // when the module delete reported 0 rows.
                    delOther(ac); // 删除子模块
                    // The first key that fails ends the loop with 0; keys processed earlier keep
                    // their deletions as far as this method goes.
                    if (result == 0) {
                        // The failure message uses the stored name when the row can still be
                        // found, else the raw key.
                        DBDYPO[] found = DBDYDao.selectByID(ac.getConnection(), po);
                        if (found != null && found.length > 0) {
                            setMessage(ac, "删除模块分组<" + found[0].get("MODULENAME") + ">出错，请稍候再试");
                        } else {
                            setMessage(ac, "删除模块分组<" + k + ">出错，请稍候再试");
                        }
                        super.log(ac, "W", Constants.SYS_SECURITY_TYPE, po.getTableName(), k,
                                "delete", "删除模块分组失败!");
                        return 0;
                    }
                    super.log(ac, "I", Constants.SYS_SECURITY_TYPE, po.getTableName(), k, "delete",
                            "删除模块分组成功!");
                }
            }

        }
        // Also reached when no MODULENO parameter was sent.
        setMessage(ac, "删除成功");
        return 88;
    }

    /**
     * Removes every module whose PARENTMODULENO matches no existing MODULENO, except the row with
     * MODULENO '1', with the same cascade delete uses.
     */
    public void delOther(ActionContext ac) {
        String sql = "SELECT MODULENO from TS_MODULE WHERE PARENTMODULENO not in (SELECT MODULENO from TS_MODULE) and MODULENO!='1'";
        DBDYPO[] pos = DBDYDao.selectBySQL(ac.getConnection(), sql);
        String mNo;
        if (pos != null && pos.length > 0) {
            for (DBDYPO po : pos) {
                mNo = po.get("MODULENO").toString();
                DBOperate.execute(ac.getConnection(),
                        "DELETE FROM TS_ACTION where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='" + escapeSql(mNo)
                                + "')"); // 删除操作
                DBOperate.execute(ac.getConnection(),
                        "DELETE FROM TS_ACTIONLOG where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='" + escapeSql(mNo)
                                + "')"); // 删除操作日志
                DBOperate.execute(ac.getConnection(),
                        "DELETE FROM TS_OPAUTHORITY where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='" + escapeSql(mNo)
                                + "')"); // 删除操作权限
                DBOperate.execute(ac.getConnection(),
                        "DELETE FROM TS_ROLEAUTHORITY where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='" + escapeSql(mNo)
                                + "')"); // 删除角色权限
                DBOperate.execute(ac.getConnection(),
                        "update TS_MENUOBJECT set FUNCNO='' where FUNCNO IN(SELECT FUNCNO FROM TS_FUNCTION WHERE MODULENO='"
                                + escapeSql(mNo) + "')"); // 清除菜单关联的功能
                DBOperate.execute(ac.getConnection(), "DELETE FROM TS_FUNCTION WHERE MODULENO='" + escapeSql(mNo) + "'"); // 删除功能记录
                DBOperate.execute(ac.getConnection(), "DELETE FROM TS_MODULE WHERE MODULENO='" + escapeSql(mNo) + "'");
                // Recursing after each removal re-runs the query, so children of the row just
                // deleted now count as orphans: deleting A leaves B orphaned, and removing B
                // leaves C for the next pass; it stops once the query finds none.
                delOther(ac);
            }
        }

    }

    /**
     * 打开模块分组编辑页面
     */
    public int goTo(ActionContext ac) throws Exception {
        String key = ac.getHttpRequest().getParameter("MODULENO");
        DBDYPO po = new DBDYPO("TS_MODULE", "MODULENO", ac.getHttpRequest());

        // A key means editing: level 1 when RESOURCE_AUTH is "read", else level 4; no key means
        // adding, which asks for level 2.
        if (key != null && !"".equals(key)) {
            if ("read".equals(ac.getStringValue("RESOURCE_AUTH"))) {
                checkAuth(ac, authFuncNo, 1);
            } else {
                checkAuth(ac, authFuncNo, 4);
            }

            // Loads the stored row by the MODULENO key in po; the parent name is looked up
            // separately and left blank when no parent row matches.
            po = DBDYDao.selectByID(ac.getConnection(), po)[0];
            Object parentName = DBDYDao.selectOneFieldValueBySQL(ac.getConnection(),
                    "SELECT MODULENAME FROM TS_MODULE WHERE MODULENO='" + escapeSql(po.get("PARENTMODULENO")) + "'");
            if (parentName == null)
                parentName = "";
            po.set("PARENTMODULE_NAME", parentName);
            po.setCmd("U");
        } else {
            checkAuth(ac, authFuncNo, 2);
            po.setCmd("A");
            // On add the parent id and name come straight from the request so the form can show
            // where the new group will go.
            po.set("PARENTMODULENO", ac.getHttpRequest().getParameter("PARENTMODULENO"));
            po.set("PARENTMODULE_NAME", ac.getHttpRequest().getParameter("PARENTMODULE_NAME"));
        }
        ac.setObjValue("MODULE_BEAN", po);
        ac.setStringValue("FORMNAME", "com/elnolia/platform/security/form/module_edit.html");
        return 1;
    }

    @Override
    public int insertExportData(ActionContext ac) throws Exception {
        // Does no work and returns 1.
        return 1;
    }

    /**
     * Copies field names into a set to drop duplicates, writes null fields as empty strings and
     * adds a result text; the key order follows the HashSet.
     */
    private String po2JsonString(DBDYPO po) {
        Set<Object> fieldSet = new HashSet<Object>();
        for (Object fieldName : po.getFieldList()) {
            fieldSet.add(fieldName);
        }
        JSONObject jsonObject = new JSONObject();
        for (Object fieldName : fieldSet) {
            String value = po.get(fieldName.toString()) == null ? "" : po.get(fieldName.toString()).toString();
            jsonObject.put(fieldName.toString(), value);
        }
        jsonObject.put("result", "操作成功");
        return jsonObject.toString();
    }

    private String po2ZTreeString(DBDYPO po) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", po.get("MODULENO"));
        jsonObject.put("pId", po.get("PARENTMODULENO"));
        jsonObject.put("name", po.get("MODULENAME"));
        jsonObject.put("click", "getModuleObject('" + po.get("MODULENO") + "')");
        // Every node is marked isParent, whether or not it has children.
        jsonObject.put("isParent", "true");

        jsonObject.put("result", "操作成功");
        return jsonObject.toString();
    }

    private String list2ZTreeString(List<DBDYPO> list) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        if (list == null) {
            // A null list gives an empty JSON array rather than an error.
            return jsonArray.toString();
        }
        for (DBDYPO po : list) {
            jsonObject = new JSONObject();
            jsonObject.put("id", po.get("MODULENO"));
            // Nodes stay flat in ORDIDX order; the pId values let the tree be assembled on the
            // page.
            jsonObject.put("pId", po.get("PARENTMODULENO"));
            jsonObject.put("name", po.get("MODULENAME"));
            jsonObject.put("click", "getModuleObject('" + po.get("MODULENO") + "')");
            jsonObject.put("isParent", "true");
            jsonArray.add(jsonObject);
        }
        return jsonArray.toString();
    }

    private String list2ZTreeStringWithPopTree(List<DBDYPO> list) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        if (list == null) {
            return jsonArray.toString();
        }
        for (DBDYPO po : list) {
            jsonObject = new JSONObject();
            jsonObject.put("id", po.get("MODULENO"));
            jsonObject.put("pId", po.get("PARENTMODULENO"));
            jsonObject.put("name", po.get("MODULENAME"));
            jsonObject.put("click", "getModuleInfo('" + po.get("MODULENO") + "','"
                    + StringEscapeUtils.escapeJavaScript(String.valueOf(po.get("MODULENAME"))) + "')");
            jsonObject.put("isParent", "true");
            jsonArray.add(jsonObject);
        }
        return jsonArray.toString();
    }

}
