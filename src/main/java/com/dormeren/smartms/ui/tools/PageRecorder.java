/*
 * Keeps a process-wide record of the current screen as a PageInfo, which holds a page type and up
 * to three string arguments. Callers build a PageInfo through the singleton, fill in its args,
 * then call setPage; clear drops it.
 */
package com.dormeren.smartms.ui.tools;

import com.dormeren.smartms.util.Logger;

public class PageRecorder {

	private static final String TAG = Logger.getTagForClass(PageRecorder.class);

	/**
	 * PageInfo is an inner, non-static class, so it needs a PageRecorder instance, which build
	 * supplies.
	 */
	public class PageInfo implements Comparable<PageInfo> {
		public static final int TYPE_LOGIN = 1;
		public static final int TYPE_WIZARD = 2;
		public static final int TYPE_THREAD = 3;
		public static final int TYPE_CONTACT = 4;
		public static final int TYPE_MESSAGE = 6;
		public static final int TYPE_CONTACT_SELECTION = 7;
		public static final int TYPE_MAP = 8;
		public static final int TYPE_VIDEO_CAMERA = 9;
		public static final int TYPE_CHANNEL = 16;
		public static final int TYPE_SETTING = 17;

		private final int type;
		public String arg1;
		public String arg2;
		public String arg3;

		public PageInfo(int type) {
			super();
			this.type = type;
		}

		public int getType() {
			return type;
		}

		/**
		 * Works as an equality test, not an ordering. It returns 0 when the type and all three
		 * args match, with null equal only to null, and -1 otherwise.
		 */
		@Override
		public int compareTo(PageInfo another) {
			final boolean sameType = this.type == another.type;
			final boolean sameArg1 = (arg1 == null ? (another.arg1 == null) : arg1.equals(another.arg1));
			final boolean sameArg2 = (arg2 == null ? (another.arg2 == null) : arg2.equals(another.arg2));
			final boolean sameArg3 = (arg3 == null ? (another.arg3 == null) : arg3.equals(another.arg3));
			return (sameType && sameArg1 && sameArg2 && sameArg3) ? 0 : -1;
		}
	}

	/**
	 * The field is volatile so the double-checked locking in getInstance publishes a fully built
	 * instance.
	 */
	private static volatile PageRecorder instance;

	public static PageRecorder getInstance() {
		if (instance == null) {
			synchronized (PageRecorder.class) {
				if (instance == null) {
					instance = new PageRecorder();
				}
			}
		}
		return instance;
	}

	private PageRecorder() {

	}

	public PageInfo build(int pageType) {
		return new PageInfo(pageType);
	}

	public void clear() {
		mCurrentPage = null;
	}

	public PageInfo getCurrentPage() {
		return mCurrentPage;
	}

	private PageInfo mCurrentPage;

	public void setPage(PageInfo page) {
		mCurrentPage = page;
	}
}
