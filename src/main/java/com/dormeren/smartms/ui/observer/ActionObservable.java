package com.dormeren.smartms.ui.observer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands an action (a number from {@link Action}) and its argument to every registered observer.
 * Called from any thread; observers may (un)register from inside onChanged, the running
 * notification goes on over the observers it started with.
 */
public class ActionObservable {

    private final CopyOnWriteArrayList<ActionObserver> mObservers = new CopyOnWriteArrayList<ActionObserver>();

    public void registerObserver(ActionObserver observer) {
        if (observer != null) {
            mObservers.addIfAbsent(observer);
        }
    }

    public void unregisterObserver(ActionObserver observer) {
        mObservers.remove(observer);
    }

    public void notifyChanged(int requestCode, Object argument) {
        for (ActionObserver observer : mObservers) {
            observer.onChanged(requestCode, argument);
        }
    }
}
