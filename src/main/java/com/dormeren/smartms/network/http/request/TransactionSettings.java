/*
 * Has no members; transactions only store the instance they are given.
 */
package com.dormeren.smartms.network.http.request;

public class TransactionSettings {
}
