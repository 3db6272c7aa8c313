// Stand-in for the TopOn ad SDK's internals (not served by any registry): runs the SDK's work off the main thread.
package com.anythink.core.common.concurrent.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    public void executeTask(final Task task, int taskType) {
        pool.execute(task::runTask);
    }
}
