/*
 * Pairs a list of ImageSearchItem objects with an integer total count. The two are set
 * independently, so the count need not match the list size.
 */
package com.dormeren.smartms.data.item;

import java.util.List;

public class ImageSearchDataModel {
	private List<ImageSearchItem> listImageSearchItems;
	private int totalCount;

	public List<ImageSearchItem> getListImageSearchItems() {
		return listImageSearchItems;
	}

	public void setListImageSearchItems(List<ImageSearchItem> listImageSearchItems) {
		this.listImageSearchItems = listImageSearchItems;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
