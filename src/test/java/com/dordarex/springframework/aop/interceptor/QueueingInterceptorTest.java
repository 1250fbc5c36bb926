package com.dordarex.springframework.aop.interceptor;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;

public class QueueingInterceptorTest {

	public interface Worker {
		void work();
	}

	@Test(timeout = 20000)
	public void callsFromSeveralThreadsNeverOverlap() throws Exception {
		final AtomicInteger running = new AtomicInteger();
		final AtomicInteger overlaps = new AtomicInteger();
		final AtomicInteger calls = new AtomicInteger();
		ProxyFactory factory = new ProxyFactory(new Worker() {
			public void work() {
				if (running.incrementAndGet() > 1) {
					overlaps.incrementAndGet();
				}
				Thread.yield();
				calls.incrementAndGet();
				running.decrementAndGet();
			}
		});
		factory.addAdvice(new QueueingInterceptor());
		final Worker worker = (Worker) factory.getProxy();

		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 200; j++) {
						worker.work();
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}

		assertEquals(0, overlaps.get());
		assertEquals(800, calls.get());
	}

}
