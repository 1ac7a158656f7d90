/*
 * Maps an item of type T to the title of its section.
 */
package com.dormeren.smartms.ui.adapter;

public interface Sectionizer<T> {
	String getSectionTitleForItem(T objectItem);
}
