package selmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The rendezvous of the process thread and its channels, as Channel.run and ProcessBase use it. */
public class BarrierTest {

	private static Thread channel(Barrier b1, Barrier b2, int blocks, AtomicInteger done) {
		Thread thread = new Thread(() -> {
			for (int n = 1; n <= blocks; n++) {
				b1.threadWaiting(false);
				done.incrementAndGet();
				b2.threadWaiting(n == blocks);
			}
			b1.threadWaiting(true);
		});
		thread.start();
		return thread;
	}

	@Test(timeout = 10000)
	public void channelsThatLeaveEarlyDoNotBlockTheOthers() throws Exception {
		Barrier b1 = new Barrier(3);
		Barrier b2 = new Barrier(3);
		AtomicInteger done = new AtomicInteger();
		Thread left = channel(b1, b2, 3, done);
		Thread right = channel(b1, b2, 200, done);
		for (int round = 1; round <= 200; round++) {
			b1.threadWaiting(false);
			b2.threadWaiting(false);
			// both blocks of the round are done when the process thread passes the second barrier
			assertEquals(round + Math.min(round, 3), done.get());
		}
		left.join();
		right.join();
	}

	@Test(timeout = 10000)
	public void freeAllReleasesWaitersAndEveryLaterCall() throws Exception {
		Barrier b = new Barrier(3);
		Thread waiter = new Thread(() -> b.threadWaiting(false));
		waiter.start();
		while (waiter.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		b.freeAll();
		waiter.join();
		b.threadWaiting(false);
		b.threadWaiting(true);
		assertFalse(waiter.isAlive());
	}
}
