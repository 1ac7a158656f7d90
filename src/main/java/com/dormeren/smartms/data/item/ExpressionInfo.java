/*
 * Wraps a single int resource id, set at construction and replaceable through setResourceId.
 */
package com.dormeren.smartms.data.item;

public class ExpressionInfo {
	private int resourceId;

	public ExpressionInfo(int resouceId) {
		this.resourceId = resouceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resouceId) {
		this.resourceId = resouceId;
	}
	
}
