/*
 * Callback that receives an int request code and an untyped argument.
 */
package com.dormeren.smartms.ui.observer;

public interface ActionObserver {

    void onChanged(int requestCode, Object argument);
}
