// Stand-in for the TopOn ad SDK's internals (not served by any registry): a unit of background work.
package com.anythink.core.common.concurrent.task;

public abstract class Task {
    public abstract void runTask();
}
