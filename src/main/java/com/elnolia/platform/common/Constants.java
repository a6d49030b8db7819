/*
 * Holds fixed values shared across the platform: log types, the super-user operator number, paging
 * defaults and id prefixes.
 */
package com.elnolia.platform.common;

/**
 * 平台常量
 */
public class Constants {
	/** 日志类型：系统数据 */
	public static final String SYS_SYSTEM_TYPE = "SYSTEM";
	/** 日志类型：安全数据 */
	public static final String SYS_SECURITY_TYPE = "SECURITY";
	/** 超级管理员 */
	public static final String SUPER_USER_NAME = "admin";
	/** 单点登录库的表名前缀 */
	public static final String DATABASE_SSO = "";
	/** 备份每页行数 */
	public static final int BACKUP_PAGESIZE = 500;
	/** 默认密码 */
	public static final String CONST_SYS_DEFAULTPASSWORD = "888888";
	/** 每页行数的系统参数号 */
	public static final String PARA_SYS_PAGESIZE = "PAGESIZE";
	/** 默认每页行数 */
	public static final String CONST_SYS_PAGESIZE = "20";
	/**
	 * GenID.genIdString places such a prefix first and fills the remaining length with digits.
	 */
	public static final String ID_PREFIX_SEC_MODULE = "M";
	public static final String ID_PREFIX_SEC_ROLE = "R";
	public static final String ID_PREFIX_SYS_MENUSCHEME = "S";
	public static final String ID_PREFIX_SYS_PARAMGROUP = "G";
}
