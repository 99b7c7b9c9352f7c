/*
 * Runs background tasks on one shared cached thread pool, reached through getInstance, which
 * creates the manager on its first call. Tasks go through submit, which wraps each one so that an
 * exception is logged instead of surfacing through the returned Future. After shutdown or
 * shutdownNow the pool accepts no new tasks, and getInstance keeps returning that same instance.
 */
package com.galvedex.print.worker;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorServiceManager {
    public static final String TAG = "ExecutorServiceManager";
    // 单例实例
    public static ExecutorServiceManager instance;
    public final ExecutorService executor;

    public ExecutorServiceManager() {
        // 创建一个缓存线程池
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            // Starts at 1, so threads are named CustomPoolThread-1, CustomPoolThread-2 and so on
            // in creation order, and the atomic counter keeps the names distinct when the pool
            // creates threads at the same time.
            public final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r,
                        "CustomPoolThread-" + threadCounter.getAndIncrement());
                thread.setDaemon(false); // 非守护线程
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        });
    }

    /**
     * 获取单例实例
     * @return ExecutorServiceManager实例
     */
    public static synchronized ExecutorServiceManager getInstance() {
        if (instance == null) {
            instance = new ExecutorServiceManager();
        }
        return instance;
    }

    /**
     * 提交任务到线程池
     * @param task 要执行的任务
     * @return Future对象，可用于检查任务状态或获取结果
     */
    public Future<?> submit(Runnable task) {
        // Exceptions thrown by the task are caught and logged here, so the Future completes
        // normally with a null result and get() does not report the failure.
        return executor.submit(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.e(TAG, "任务执行中出错", e);
            }
        });
    }

    /**
     * 关闭线程池（优雅关闭）
     */
    public void shutdown() {
        executor.shutdown();
        try {
            // Waits up to 60 seconds for running and queued tasks; if any are still running after
            // that, shutdownNow interrupts them.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                Log.w(TAG, "线程池未能在超时时间内关闭，强制关闭");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "关闭线程池时被中断", e);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 立即关闭线程池
     */
    public void shutdownNow() {
        executor.shutdownNow();
    }

    /**
     * 检查线程池是否已关闭
     */
    public boolean isShutdown() {
        return executor.isShutdown();
    }
}
