package com.dordarex.springframework.aop.interceptor;

import java.util.LinkedList;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs intercepted calls one at a time, in the order threads enqueue. The queue is static and
 * shared by all instances, and waiting uses the queue's monitor, so a call leaving through one
 * instance wakes the calls waiting in every other.
 */
public class QueueingInterceptor implements MethodInterceptor {

	private static final Log log =
		LogFactory.getLog(QueueingInterceptor.class);

	private static final LinkedList queue = new LinkedList();

	private static synchronized void enqueueJob() {
		Thread job = Thread.currentThread();
		log.debug("enqueuing thread " + job.getName());
		queue.addLast(job);
	}

	private static synchronized Object getNextJob() {
		log.debug("first: " + queue.getFirst());
		return queue.getFirst();
	}

	private static synchronized void removeJob() {
		log.debug("remove: " + queue.getFirst());
		queue.removeFirst();
	}

	public Object invoke(MethodInvocation invocation) throws Throwable {
		Object result = null;
		enqueueJob();

		Object nextJob;

 		synchronized (queue) {
			// Read under the monitor, so a head that leaves in between cannot notify unheard
			nextJob = getNextJob();
			log.debug("nextJob: " + ((Thread)nextJob).getName());

			// Wait until the current thread is at the head of the queue
			while (nextJob != Thread.currentThread()) {
				log.debug("wait: " + Thread.currentThread());
				queue.wait();
				nextJob = getNextJob();
				log.debug("renextJob: " + ((Thread)nextJob).getName());
			}
		}

		log.debug("executing thread " + ((Thread)nextJob).getName());
		try {
			result = invocation.proceed();
		} finally {
			// Removal is in finally, so a call that throws still gives up the head of the queue.
			removeJob();

			// Wake all waiting threads so the new head of the queue can proceed
			synchronized (queue) {
				queue.notifyAll();
				log.debug("notify: " + ((Thread)nextJob).getName());
			}
		}

		return result;
	}

}
