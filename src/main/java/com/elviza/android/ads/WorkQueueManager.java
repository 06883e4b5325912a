/*
 * Process-wide singleton that runs submitted Runnables on a thread pool it builds lazily. submit
 * creates the pool and its bounded queue on first use. shutdownIfIdle shuts the pool down and
 * drops both references once the queue is empty, so the next submit builds a fresh pool. Both
 * methods are synchronized on the instance, so creation and teardown never interleave.
 */
package com.elviza.android.ads;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class WorkQueueManager
{
	private static final String logTag = "EventQueueManager";
	private static final int keepAliveSeconds = 30;
	private static final int queueCapacity = 128;
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Examples: 8 CPUs gives min(7, 4) = 4 core threads; 1 CPU gives min(0, 4) = 0, which is
	 * raised to 2.
	 */
	private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
	/**
	 * Example: 8 CPUs allows up to 17 threads.
	 */
	private static final int maxPoolSize = cpuCount * 2 + 1;
	private static WorkQueueManager instance = new WorkQueueManager();
	/**
	 * Static and shared by every pool built here, so thread numbers keep counting up across
	 * rebuilds.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory()
	{
		private final AtomicInteger threadCounter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable)
		{
			return new Thread(runnable, "AsyncTask #" + threadCounter.getAndIncrement());
		}
	};
	private ExecutorService executor = null;
	private BlockingQueue<Runnable> queue = null;

	//singleton
	private WorkQueueManager()
	{
	}

	public static WorkQueueManager getInstance()
	{
		return instance;
	}

	public synchronized void submit(Runnable runnable)
	{
		try
		{
			ChocolateLogger.d(logTag, "Added Event in QueueManager...");
			if (null == executor)
			{
				ChocolateLogger.d(logTag, "Executor Created...");
				queue = new LinkedBlockingQueue<Runnable>(queueCapacity);
				// Threads beyond the core count start only once the 128-slot queue is full. Work
				// is rejected when the queue is full and maxPoolSize threads are busy.
				executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, queue, threadFactory);

			}
			executor.submit(runnable);
			ChocolateLogger.d(logTag, "Add Event Ended...");
		}
		catch (RejectedExecutionException e)
		{
			ChocolateLogger.info(logTag, e);
			// On rejection the rejected task is lost, and every task still waiting in the queue is
			// discarded too.
			queue.clear();
		}
	}

	public synchronized void shutdownIfIdle()
	{
		// Nothing to stop before the first submit or after a shutdown, when queue is null.
		if (null == queue)
		{
			return;
		}
		ChocolateLogger.d(logTag, "Removed Event Size : " + queue.size());
		// shutdown() lets running tasks finish but accepts no new ones. Tasks already executing
		// are not interrupted.
		if (queue.isEmpty())
		{
			if (null != executor)
			{
				executor.shutdown();
			}
			executor = null;
			queue = null;
			ChocolateLogger.d(logTag, "No Event in Queue so Stopped...");
		}
		else
		{
			ChocolateLogger.d(logTag, "Process Next Event from Queue...");
		}
	}
}
