/*
 * Declares an empty class with no fields or methods.
 */
package com.dormeren.smartms.data.item;

public class Item {

}
