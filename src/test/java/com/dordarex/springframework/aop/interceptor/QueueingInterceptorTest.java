/*
 * Checks that QueueingInterceptor lets only one advised call run at a time, first across four
 * threads sharing a proxy, then across two proxies each with its own interceptor instance, where a
 * call must wait while the other proxy's call is inside and go on once it finishes.
 */
package com.dordarex.springframework.aop.interceptor;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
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
				// A count above 1 means another call is inside the target at the same moment.
				if (running.incrementAndGet() > 1) {
					overlaps.incrementAndGet();
				}
				// Widens the window in which an overlapping call would be caught.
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
		// 4 threads times 200 calls: none may be lost while waiting.
		assertEquals(800, calls.get());
	}

	@Test(timeout = 20000)
	public void callWaitingInOneInterceptorGoesOnWhenAnotherFinishes() throws Exception {
		final CountDownLatch inside = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		ProxyFactory slow = new ProxyFactory(new Worker() {
			public void work() {
				inside.countDown();
				try {
					release.await();
				}
				catch (InterruptedException e) {
				}
			}
		});
		slow.addAdvice(new QueueingInterceptor());
		ProxyFactory quick = new ProxyFactory(new Worker() {
			public void work() {
			}
		});
		quick.addAdvice(new QueueingInterceptor());
		final Worker first = (Worker) slow.getProxy();
		final Worker second = (Worker) quick.getProxy();
		Thread firstCall = new Thread() {
			public void run() {
				first.work();
			}
		};
		Thread secondCall = new Thread() {
			public void run() {
				second.work();
			}
		};
		firstCall.start();
		inside.await();
		secondCall.start();
		// Polls until the second call is parked; if it never waits, it ends instead and the loop
		// runs until the timeout fails the test.
		while (secondCall.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		release.countDown();

		secondCall.join();
	}

}
