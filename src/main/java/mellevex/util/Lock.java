package mellevex.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide ids for locks.
 */
public class Lock
{
	static final AtomicLong COUNTER = new AtomicLong();

	/** An id unique in this process: the time and a counter. */
	public static String generateID() {
		// The counter keeps ids from the same millisecond apart, e.g. T_1 and T_2.
		return System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
	}
}
