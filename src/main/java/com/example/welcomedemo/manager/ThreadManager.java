/*
 * Process-wide holder for one lazily created pool used for network work such as BaseFtagment
 * loads.
 */
package com.example.welcomedemo.manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理
 */
public class ThreadManager {
	private static ThreadManager instance = new ThreadManager();
	private ThreadPoolExecutor longPool;

	public static ThreadManager getInstance() {
		return instance;
	}

	/**
	 * 耗时操作(联网)的线程池
	 */
	public synchronized ThreadPoolExecutor createLongPool() {
		if (longPool == null) {
			// Core size equals max size, so five threads run and extra tasks wait in the unbounded
			// queue; the zero keep-alive has no effect on core threads.
			longPool = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return longPool;
	}
}
