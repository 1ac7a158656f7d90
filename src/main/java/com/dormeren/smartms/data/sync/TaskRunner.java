package com.dormeren.smartms.data.sync;

import com.dormeren.smartms.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wrapper for task to run with constraints.
 * 
 * Contains a Runnable object which is run when threads is available, and awaiting a minimum time
 * since last execution.
 * 
 *
 */
public class TaskRunner {

    /** Log trace. */
    private static final String TAG = Logger.getTagForClass(TaskRunner.class);

    /**
     * Every TaskRunner shares this one worker thread, so tasks from different runners never run at
     * the same time. One long task delays all the others.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final String name;
    // The delay between adding a task and its execution.
    private final long warmingTime;
    // The cooling time between two executions of the task.
    private final long coolingTime;

    // Time to start next execution.
    private long nextTime = 0;
    // Number of execution since object creation.
    private int executionCount = 0;
    // Indicate the state of object, if a task is in executation or awaiting to.
    private boolean processing = false;
    // The thread object used for the waitingTask.
    private Thread waitingThread = null;

    // The task runnable waiting try to run.
    private Runnable task;

    /**
     * Constructor.
     * 
     * @param name Name of the task used for logs.
     * @param warmingTime Warming time time between adding a task and its execution.
     * @param coolingTime Cooling time time between two executions.
     */
    public TaskRunner(String name, long warmingTime, long coolingTime) {
        this.name = name;
        this.warmingTime = warmingTime;
        this.coolingTime = coolingTime;
    }

    /**
     * Add the task to runner.
     * 
     * @param syncTask The task to run.
     */
    synchronized public void addTask(Runnable syncTask) {
        // Only the latest task is kept, so several adds before it starts collapse into a single
        // run.
        this.task = syncTask;
        startProcessing();
    }

    synchronized public void wakeUp() {
        if (waitingThread != null) {
            waitingThread.interrupt();
        }
    }

    synchronized private void startProcessing() {
        // While a run is waiting or executing, a new task just stays stored, and endOfProcessing
        // starts it once that run finishes.
        if (!processing && task != null) {
            // This keeps a later time already set by cooling. For example, with 10 s warming and 8
            // min of cooling left, the task waits the 8 min.
            nextTime = Math.max(nextTime, System.currentTimeMillis() + warmingTime);
            startWaitingThread();
        }
    }

    synchronized private void endOfProcessing() {
        processing = false;
        // Cooling is counted from the end of a run, not its start.
        nextTime = System.currentTimeMillis() + coolingTime;
        startProcessing();
    }

    synchronized private Runnable getTask() {
        Runnable t = task;
        task = null;
        return t;
    }

    synchronized private void startWaitingThread() {
        processing = true;
        waitingThread = new Thread() {
            @Override
            public void run() {
                try {
                    // recalculate the delay
                    long now = System.currentTimeMillis();
                    // This caps the wait at the larger of cooling and warming time from now, for
                    // example 600000 ms for 10 s warming and 10 min cooling.
                    nextTime = Math.min(nextTime,
                            now + Math.max(coolingTime, warmingTime));
                    long timeToWait = nextTime - now;
                    if (timeToWait > 0) {
                        Logger.d(TAG, "Have to wait " + timeToWait + " ms before task " + name);
                        Thread.sleep(timeToWait);
                    }
                } catch (InterruptedException e) {
                    // An interrupt from wakeUp ends the wait early, and the task still starts
                    // right away.
                    Logger.d(TAG, "Wait interrupted before task " + name);
                    e.printStackTrace();
                }
                startTask();
            }
        };
        waitingThread.start();
    }

    synchronized private void startTask() {
        // Cleared so that a later wakeUp does not interrupt a thread that has stopped waiting.
        waitingThread = null;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String orgName = Thread.currentThread().getName();
                executionCount++;
                String currentName = name + "-" + executionCount;
                try {
                    // The executor thread is shared, so its name is set for each run and restored
                    // in finally.
                    Thread.currentThread().setName(currentName);
                    Logger.d(TAG, "Start of task " + currentName);
                    // A task added after submission but before this line runs in this execution,
                    // not the next.
                    Runnable t = getTask();
                    if (t != null) {
                        t.run();
                    }
                } catch (Exception e) {
                    Logger.d(TAG, "Exception caught : " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    Thread.currentThread().setName(orgName);
                    Logger.d(TAG, "End of task " + currentName);
                    // This must run even after an exception, otherwise processing stays true and
                    // the runner never starts again.
                    endOfProcessing();
                }
            }
        });
    }

}
