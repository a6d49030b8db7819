/*
 * Stand-in for the outside web framework (com.xmzy): one page of a query's rows.
 */
package com.xmzy.frameext.simpledb.page;

import java.util.List;

import com.xmzy.frameext.simpledb.DBDYPO;

public class JdbcPage {
	private final List<DBDYPO> thisPageList;
	private final int thisPageNumber;
	private final int pageSize;
	private final int totalCount;

	public JdbcPage(List<DBDYPO> rows, int pageNumber, int pageSize, int totalCount) {
		this.thisPageList = rows;
		this.thisPageNumber = pageNumber;
		this.pageSize = pageSize;
		this.totalCount = totalCount;
	}

	public List<DBDYPO> getThisPageList() {
		return thisPageList;
	}

	public int getThisPageNumber() {
		return thisPageNumber;
	}

	/** The number of pages. */
	public int getLastPageNumber() {
		return pageSize <= 0 ? 1 : (totalCount + pageSize - 1) / pageSize;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
