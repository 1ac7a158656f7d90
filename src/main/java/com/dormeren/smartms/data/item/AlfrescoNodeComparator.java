package com.dormeren.smartms.data.item;

import java.util.Comparator;

import org.alfresco.mobile.android.api.model.Node;

public class AlfrescoNodeComparator implements Comparator<Node> {

	@Override
	public int compare(Node aLhs, Node aRhs) {
		// Null on either side, and two nodes of the same kind, compare as equal. A stable sort
		// then keeps their existing order.
		int lRetour = 0;

		// Controls
		if (aLhs == null || aRhs == null) {
			// Default
		}

		// Process
		else {
			// Only nodes of different kinds are ordered, folders first
			if (!(aLhs.isDocument() && aRhs.isDocument()) && !(aLhs.isFolder() && aRhs.isFolder())) {
				if (aLhs.isFolder()) {
					lRetour = -1;
				} else if (aRhs.isFolder()) {
					lRetour = 1;
				}
			}
		}
		return lRetour;
	}
}
