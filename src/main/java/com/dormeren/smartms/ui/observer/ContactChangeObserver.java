package com.dormeren.smartms.ui.observer;

/**
 * It carries no detail of which contact changed.
 */
public interface ContactChangeObserver {
    /**
     * call when a contact changed
     */
    void onContactChanged();
}
