/*
 * A plain ThreadPoolExecutor. The constructor passes its arguments through unchanged and adds no
 * behaviour, so the caller chooses pool sizes and queueing.
 */
package com.garrotor.amreader.network;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool one download group's items run on.
 */
public class ExecutorQueue extends ThreadPoolExecutor {

    public ExecutorQueue(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }
}
