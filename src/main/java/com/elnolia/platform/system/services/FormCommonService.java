/*
 * Serves a configurable table form: it opens list, edit and tab pages, builds list queries, saves
 * rows and deletes them for a table named in the request. Each handler reads request parameters
 * and may swap the context's database connection for the one named by CONN_ID. Query handlers
 * leave their SQL in the inherited querySql field. Page handlers set FORMNAME to the template to
 * render, and edit handlers put the loaded or new record into the context under the table name
 * plus "_BEAN". Handlers return 88, 1 or 0, with 0 on the save and delete failure paths.
 */
package com.elnolia.platform.system.services;

import com.elnolia.platform.common.Constants;
import com.elnolia.platform.common.StringUtil;
import com.elnolia.platform.common.services.BusinessServices;
import com.xmzy.frameext.business.service.annotate.Service;
import com.xmzy.frameext.simpledb.DBConn;
import com.xmzy.frameext.simpledb.DBDYDao;
import com.xmzy.frameext.simpledb.DBDYPO;
import com.xmzy.framework.context.ActionContext;
import com.xmzy.framework.service.MessageService;

import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;

@Service(name = "platform.form", description = "自定义表单服务")
public class FormCommonService extends BusinessServices {
    /**
     * Same string as the service name; init and goToTabMain put it into the context as "tabLogo".
     */
    private static final String AUTH_FUNC_NO = "platform.form";

    /**
     * Entry page: sets tabLogo, the main.html template and MODEL_KEY from the request, as
     * goToTabMain does with its own template.
     */
    public int init(ActionContext ac) throws Exception {
        ac.setObjValue("tabLogo", AUTH_FUNC_NO);
        ac.setStringValue("FORMNAME", "com/elnolia/platform/model/form/main.html");
        ac.setStringValue("MODEL_KEY", ac.getHttpRequest().getParameter("MODEL_KEY"));
        return 1;
    }

    /**
     * Builds a filtered SELECT over TABLE_NAME and only stores it in querySql; unlike
     * queryEditTabList it does not call commonQuery itself.
     */
    public int query(ActionContext ac) throws Exception {
        String tableName = sqlName(ac.getHttpRequest().getParameter("TABLE_NAME"));
        String connId = ac.getHttpRequest().getParameter("CONN_ID");
        // The record is filled from the current request, so its non-blank fields become the filter
        // values below.
        DBDYPO po = new DBDYPO(DBDYPO.getTableAliasName(tableName), "", super.request, true);
        // A non-blank CONN_ID other than "SimpledbService" closes the current connection and puts
        // the named one on the context, so later database calls go to that source.
        if (StringUtils.isNotBlank(connId)) {
            if (!"SimpledbService".equals(connId)) {
                DBConn.closeConnection(ac.getConnection());
                ac.setConection(DBConn.getConnection(connId));
            }
        }
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(tableName).append(" WHERE 1=1");
        if (po != null) {
            for (Object fieldName : po.getFieldList()) {
                // Each non-blank field adds a contains-match; for example a value O'Neil on column
                // NAME gives " AND NAME LIKE '%O''Neil%'", where the column text comes from
                // sqlName.
                if (StringUtils.isNotBlank((String) po.get(fieldName.toString()))) {
                    // single quotes are doubled so the value cannot end the SQL literal
                    sql.append(" AND ").append(sqlName(fieldName.toString())).append(" LIKE '%").append(StringUtils.replace((String) po.get(fieldName.toString()), "'", "''")).append("%'");
                }
            }
        }
        // Ordering is appended last, after all WHERE conditions.
        sql.append(order(ac, "", ""));
        this.querySql = sql.toString();
        return 88;
    }

    /**
     * 获取外键和外键主键值
     */
    private String getForeignKeyAndValue(ActionContext ac) {
        // Takes each request parameter whose name starts with FOREIGN_KEY_ and appends the name
        // after the prefix, a comma and the value; FOREIGN_KEY_DEPT_ID=D01 yields "DEPT_ID,D01".
        // An empty string is returned when no such parameter exists.
        Enumeration<String> names = ac.getHttpRequest().getParameterNames();
        StringBuilder sb = new StringBuilder();
        String foreignKeyPrefix = "FOREIGN_KEY_";
        String name;
        while (names.hasMoreElements()) {
            name = names.nextElement();
            if (StringUtils.isNotBlank(name)) {
                if (name.indexOf(foreignKeyPrefix) == 0) {
                    sb.append(name.substring(foreignKeyPrefix.length())).append(",").append(ac.getHttpRequest().getParameter(name));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Lists child rows of a parent record, filtered by the foreign key found by
     * getForeignKeyAndValue, and runs the query itself through commonQuery.
     */
    public int queryEditTabList(ActionContext ac) throws Exception {
        String tableName = ac.getHttpRequest().getParameter("TABLE_NAME");
        String connId = ac.getHttpRequest().getParameter("CONN_ID");
        String foreignKeyAndValue = getForeignKeyAndValue(ac);
        if (StringUtils.isNotBlank(connId)) {
            if (!"SimpledbService".equals(connId)) {
                DBConn.closeConnection(ac.getConnection());
                ac.setConection(DBConn.getConnection(connId));
            }
        }
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM ").append(sqlName(tableName)).append(" WHERE 1=1");
        if (StringUtils.isNotBlank(foreignKeyAndValue)) {
            // The text before the first comma is the key column; splitting with limit 2 keeps any
            // commas inside the value, so "DEPT_ID,A,B" gives the value "A,B".
            String foreignKey = foreignKeyAndValue.split(",")[0];
            String foreignKeyValue = "";
            if (foreignKeyAndValue.split(",", 2).length > 1) {
                foreignKeyValue = foreignKeyAndValue.split(",", 2)[1];
            }
            // A foreign key with a blank value, such as "DEPT_ID,", adds "1=2" so the list comes
            // back empty instead of unfiltered.
            if (StringUtils.isBlank(foreignKeyValue)) {
                sql.append(" AND 1=2");
            } else {
                // single quotes are doubled so the value cannot end the SQL literal
                sql.append(" AND ").append(sqlName(foreignKey)).append(" = '").append(StringUtils.replace(foreignKeyValue, "'", "''")).append("'");
            }
        }
        sql.append(order(ac, "", ""));
        this.querySql = sql.toString();
        // The SQL must be in querySql before commonQuery is called.
        commonQuery(ac, true);
        return 88;
    }

    public int save(ActionContext ac) throws Exception {
        String[] tableNames = ac.getHttpRequest().getParameterValues("TABLE_NAME");
        if (tableNames != null) {
            for (String tableName : tableNames) {
                new DBDYPO(tableName, "", ac.getHttpRequest(), true);
            }
        }
        return 88;
    }

    /**
     * Inserts or updates one row of the table given by its alias in TABLE_NAME, creating a
     * 20-character key from genIdString with prefix "P" when the request carries no key value.
     */
    public int saveOneTable(ActionContext ac) throws Exception {
        int result = 0;
        String tableAliasName = ac.getHttpRequest().getParameter("TABLE_NAME");
        // The real table name is resolved from the alias; if it is blank nothing is saved, result
        // stays 0 and the failure message is set.
        String tableName = DBDYPO.getTableNameByAliasName(tableAliasName);
        String connId = ac.getHttpRequest().getParameter("CONN_ID");
        String schema = ac.getHttpRequest().getParameter("TABLESCHEMA");
        String primaryKey = ac.getHttpRequest().getParameter("PRIMARYKEY");
        if (StringUtils.isNotBlank(connId)) {
            if (!"SimpledbService".equals(connId)) {
                DBConn.closeConnection(ac.getConnection());
                ac.setConection(DBConn.getConnection(connId));
            }
        }
        if (StringUtils.isNotBlank(tableName)) {
            // The record is built before PRIMARYKEY is trimmed below, so it receives the full key
            // name as passed.
            DBDYPO po = new DBDYPO(sqlName(tableAliasName), sqlName(primaryKey), super.request, true);
            // Drops a schema prefix from the table name: schema "HR" with table "HR.EMP" leaves
            // "EMP".
            if (StringUtils.isNotEmpty(schema) && tableName.startsWith(schema + ".")) {
                po.setTableName(tableName.substring(schema.length() + 1));
            }
            // Drops the alias and one separator from the key name: alias "EMP" with key "EMP.ID"
            // gives "ID". The substring assumes the alias sits at the start of the key.
            if (StringUtils.isNotBlank(primaryKey) && primaryKey.indexOf(tableAliasName) > -1) {
                primaryKey = primaryKey.substring(tableAliasName.length() + 1);
            }
            // A missing or blank key value means a new row; the generated id is stored under the
            // upper-cased key name.
            if (po.get(primaryKey) == null || StringUtils.isBlank(po.get(primaryKey).toString())) {
                po.set(primaryKey.toUpperCase(), genIdString("P", 20));
                result = DBDYDao.insert(ac.getConnection(), po);
            } else {
                result = DBDYDao.update(ac.getConnection(), po);
            }
        }
        // The save counts as failed only when the insert or update returns 0.
        if (result == 0) {
            setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE"));
            return 0;
        }
        setMessage(ac, MessageService.getMessage("MSG_SAVE_SUCCESS"));
        return 88;
    }

    /**
     * Same flow as saveOneTable, but a new row's key comes from getSequence on a sequence named
     * "SEQ_" plus the table name.
     */
    public int saveManyTable(ActionContext ac) throws Exception {
        int result = 0;
        String tableAliasName = ac.getHttpRequest().getParameter("TABLE_NAME");
        String tableName = DBDYPO.getTableNameByAliasName(tableAliasName);
        String connId = ac.getHttpRequest().getParameter("CONN_ID");
        String schema = ac.getHttpRequest().getParameter("TABLESCHEMA");
        String primaryKey = ac.getHttpRequest().getParameter("PRIMARYKEY");
        // Unlike the other handlers, any non-blank CONN_ID switches the connection here,
        // "SimpledbService" included.
        if (StringUtils.isNotBlank(connId)) {
            DBConn.closeConnection(ac.getConnection());
            ac.setConection(DBConn.getConnection(connId));
        }
        if (StringUtils.isNotBlank(tableName)) {
            DBDYPO po = new DBDYPO(sqlName(tableAliasName), sqlName(primaryKey), super.request, true);
            if (StringUtils.isNotEmpty(schema) && tableName.startsWith(schema + ".")) {
                po.setTableName(tableName.substring(schema.length() + 1));
            }
            if (StringUtils.isNotBlank(primaryKey) && primaryKey.indexOf(tableAliasName) > -1) {
                primaryKey = primaryKey.substring(tableAliasName.length() + 1);
            }
            if (po.get(primaryKey) == null || StringUtils.isBlank(po.get(primaryKey).toString())) {
                // The sequence name uses the table name after the schema prefix is removed, so
                // table "HR.EMP" with schema "HR" reads "SEQ_EMP".
                po.set(primaryKey, getSequence(ac.getConnection(), new StringBuilder("SEQ_").append(po.getTableName()).toString()));
                result = DBDYDao.insert(ac.getConnection(), po);
            } else {
                result = DBDYDao.update(ac.getConnection(), po);
            }
        }
        if (result == 0) {
            setMessage(ac, MessageService.getMessage("MSG_SAVE_FAILURE"));
            return 0;
        }
        setMessage(ac, MessageService.getMessage("MSG_SAVE_SUCCESS"));
        return 88;
    }

    /**
     * 删除
     */
    public int delete(ActionContext ac) throws Exception {
        String keyCode = ac.getHttpRequest().getParameter("PRIMARYKEYCODE");
        String key = ac.getHttpRequest().getParameter("PRIMARYVALUE");
        String tableName = ac.getHttpRequest().getParameter("TABLENAME");
        String schema = ac.getHttpRequest().getParameter("TABLESCHEMA");
        String connId = ac.getHttpRequest().getParameter("CONN_ID");
        // Whether to switch connections is decided by StringUtil.isChangeConn here rather than the
        // inline CONN_ID checks used elsewhere.
        if (StringUtil.isChangeConn(connId)) {
            DBConn.closeConnection(ac.getConnection());
            ac.setConection(DBConn.getConnection(connId));
        }
        // TABLENAME must be present whenever TABLESCHEMA is non-empty, since startsWith is called
        // on it.
        if (StringUtils.isNotEmpty(schema) && tableName.startsWith(schema + ".")) {
            tableName = tableName.substring(schema.length() + 1);
        }
        String[] keys = null;
        // PRIMARYVALUE holds comma-separated keys; "A1,,B2" splits into "A1", "" and "B2", and a
        // null value deletes nothing yet still reports success.
        if (key != null)
            keys = key.split(",");//分割

        if (keys != null) {
            for (String k : keys) {
                // Empty entries from doubled or trailing commas are skipped.
                if ("".equals(k)) {
                    continue;
                }//去空值
                po = new DBDYPO(sqlName(tableName), sqlName(keyCode));
                po.set(keyCode, k);//id赋值
                // The row is loaded by its key before the delete is issued.
                DBDYDao.selectByID(ac.getConnection(), po);
                int result = DBDYDao.delete(ac.getConnection(), po);
                // The first key whose delete returns 0 stops the loop, sets a failure message
                // naming that key, logs a warning and returns 0; keys not yet reached are not
                // processed.
                if (result == 0) {
                    setMessage(ac, MessageService.getMessage("MSG_DEL_FAILURE", k));//删除提示失败
                    log(ac, "W", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete",
                            MessageService.getMessage("MSG_DEL_FAILURE"));
                    return 0;
                }
                log(ac, "I", Constants.SYS_SYSTEM_TYPE, po.getTableName(), k, "delete",
                        MessageService.getMessage("MSG_DEL_SUCCESS"));
            }
        }
        setMessage(ac, MessageService.getMessage("MSG_DEL_SUCCESS"));
        return 88;
    }

    /**
     * Opens the single-record edit page, loading the record named by PRIMARYKEYCODE and
     * PRIMARYKEYVALUE when a key value is given.
     */
    public int goTo(ActionContext ac) throws Exception {
        ac.setStringValue("FORMNAME", "com/elnolia/platform/model/form/edit.html");
        String keyCode = ac.getHttpRequest().getParameter("PRIMARYKEYCODE");//KEY编号
        String key = ac.getHttpRequest().getParameter("PRIMARYKEYVALUE");//KEY值
        String tableName = ac.getHttpRequest().getParameter("TABLENAME");//表名
        String schema = ac.getHttpRequest().getParameter("TABLESCHEMA");//方案
        String connId = ac.getHttpRequest().getParameter("CONN_ID");
        // A null key only sets the template, and an empty key returns 1 before any database
        // access.
        if (key != null) {
            if (key.equals("")) {//放回刷新界面
                return 1;
            }
            if (StringUtils.isNotBlank(connId)) {
                if (!"SimpledbService".equals(connId)) {
                    DBConn.closeConnection(ac.getConnection());
                    ac.setConection(DBConn.getConnection(connId));
                }
            }
            // The bean is stored under the table name after schema removal, so "HR.EMP" with
            // schema "HR" gives "EMP_BEAN".
            if (StringUtils.isNotEmpty(schema) && tableName.startsWith(schema + ".")) {
                tableName = tableName.substring(schema.length() + 1);
            }
            DBDYPO po = new DBDYPO(sqlName(tableName), sqlName(keyCode), ac.getHttpRequest());
            po.set(keyCode, key);
            // The first row found is used, so the key must match at least one row.
            po = DBDYDao.selectByID(ac.getConnection(), po)[0];
            po.setCmd("U");
            // Command "U" marks the loaded record as an update for the page.
            ac.setObjValue(tableName + "_BEAN", po);
        }
        return 1;
    }

    /**
     * Opens the child-record edit page: a blank FOREIGN_KEY_VALUE gives a new record with command
     * "A", otherwise the row with that key value is loaded with command "U".
     */
    public int goToEditTabEdit(ActionContext ac) throws Exception {
        ac.setStringValue("FORMNAME", "com/elnolia/platform/model/form/edit_tab_edit.html");
        String tableName = ac.getHttpRequest().getParameter("TABLE_NAME");//表名
        String tableKey = ac.getHttpRequest().getParameter("FOREIGN_KEY");
        String tableKeyValue = ac.getHttpRequest().getParameter("FOREIGN_KEY_VALUE");
        String connId = ac.getHttpRequest().getParameter("CONN_ID");
        if (StringUtils.isNotBlank(connId)){
            if (!"SimpledbService".equals(connId)) {
                DBConn.closeConnection(ac.getConnection());
                ac.setConection(DBConn.getConnection(connId));
            }
        }
        DBDYPO po = new DBDYPO(sqlName(tableName), sqlName(tableKey), ac.getHttpRequest());
        po.set(tableKey, tableKeyValue);//id赋值
        if (StringUtils.isBlank(tableKeyValue)) {
            po.setCmd("A");
        } else {
            po = DBDYDao.selectByID(ac.getConnection(), po)[0];//po原值
            po.setCmd("U");
        }
        // Unlike goTo, the bean key uses TABLE_NAME exactly as sent, with no schema removal.
        ac.setObjValue(tableName + "_BEAN", po);
        ac.setStringValue("MODEL_KEY", ac.getHttpRequest().getParameter("MODEL_KEY"));
        return 1;
    }

    /**
     * Copies the table, foreign key and model parameters from the request into the context for the
     * child list template.
     */
    public int goToEditTabList(ActionContext ac) throws Exception {
        ac.setStringValue("FORMNAME", "com/elnolia/platform/model/form/edit_tab_list.html");
        ac.setStringValue("TABLE_NAME", ac.getHttpRequest().getParameter("TABLE_NAME"));
        ac.setStringValue("FOREIGN_KEY", ac.getHttpRequest().getParameter("FOREIGN_KEY"));
        ac.setStringValue("FOREIGN_KEY_VALUE", ac.getHttpRequest().getParameter("FOREIGN_KEY_VALUE"));
        ac.setStringValue("MODEL_KEY", ac.getHttpRequest().getParameter("MODEL_KEY"));
        return 1;
    }

    /**
     * Passes the selected key value and CONN_ID through to the tab page template.
     */
    public int goToEditTab(ActionContext ac) throws Exception {
        ac.setStringValue("FORMNAME", "com/elnolia/platform/model/form/edit_tab.html");
        ac.setStringValue("SELECTED_KEY_VALUE", ac.getHttpRequest().getParameter("SELECTED_KEY_VALUE"));
        ac.setStringValue("CONN_ID", ac.getHttpRequest().getParameter("CONN_ID"));
        return 1;
    }

    public int goToMain(ActionContext ac) throws Exception {
        ac.setStringValue("FORMNAME", "com/elnolia/platform/model/form/main.html");
        return 1;
    }

    /**
     * Same as init but with the main_tab.html template.
     */
    public int goToTabMain(ActionContext ac) throws Exception {
        ac.setObjValue("tabLogo", AUTH_FUNC_NO);
        ac.setStringValue("FORMNAME", "com/elnolia/platform/model/form/main_tab.html");
        ac.setStringValue("MODEL_KEY", ac.getHttpRequest().getParameter("MODEL_KEY"));
        return 1;
    }

    public int insertExportData(ActionContext ac) throws Exception {
        return 0;
    }
}
