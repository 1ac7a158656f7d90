/*
 * Callback contract with one method that signals a timer has finished.
 */
package com.dormeren.smartms.util.timer;

public interface ObservableTimerListener {

    void timerFinished();

}
