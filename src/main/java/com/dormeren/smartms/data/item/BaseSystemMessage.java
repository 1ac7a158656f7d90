/*
 * Message base that adds a system message id and a system thread id to the common message fields.
 */
package com.dormeren.smartms.data.item;

public abstract class BaseSystemMessage extends BaseMessage {
	protected String mSystemMessageId;
	protected String mSystemThreadId;

	public String getSystemId() {
		return mSystemMessageId;
	}

	public void _setSystemId(String aSystemMessageId) {
		this.mSystemMessageId = aSystemMessageId;
	}

	public String getSystemThreadId() {
		return mSystemThreadId;
	}

	public void _setSystemThreadId(String aSystemThreadId) {
		this.mSystemThreadId = aSystemThreadId;
	}
}
