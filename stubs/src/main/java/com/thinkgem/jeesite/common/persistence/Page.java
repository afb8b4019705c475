/*
 * Stand-in for the web framework's paging object (jeesite Page): the page number and size asked for
 * in the request (pageNo, pageSize; first page of 10 by default), and the rows found. A Page made
 * without a request is not paged (page size -1): it holds every row.
 */
package com.thinkgem.jeesite.common.persistence;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Page<T> {

	private int pageNo = 1;

	private int pageSize = 10;

	private List<T> list = new ArrayList<T>();

	public Page() {
		pageSize = -1;
	}

	public Page(HttpServletRequest request, HttpServletResponse response) {
		if (request.getParameter("pageNo") != null) {
			pageNo = Integer.parseInt(request.getParameter("pageNo"));
		}
		if (request.getParameter("pageSize") != null) {
			pageSize = Integer.parseInt(request.getParameter("pageSize"));
		}
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}
}
