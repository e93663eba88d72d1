package com.welrolin.forddirect.util;

import org.apache.log4j.Logger;

/**
 * Lets many threads hold the block through nested enter/exit pairs while one thread at a time
 * takes it exclusively with acquire/release.
 */
public class BlockMutex
{
	// Logger
	private static final Logger LOG = Logger.getLogger(BlockMutex.class);
	// Current Owner
	private Thread m_owner;
	// Number of active enters
	private volatile long m_count;
	// Enters held by the current thread, so that its nested enters pass a waiting acquire
	private final ThreadLocal<long[]> m_held = ThreadLocal.withInitial(() -> new long[1]);
	// Reference Counting Monitor
	private Object m_referenceMonitor = new Object();
	/**
	 * Blocks until this program has exclusive access to this block.
	 * <p>
	 * After acquiring exclusive access to the block, it also ensures that there no other active threads inside 
	 * enter/acquire.
	 */
	public void acquire()
	{
		// Acquire the lock
		synchronized (this)
		{
			// While the lock is currently held
			while (m_owner != null)
			{
				// Wait to acquire the lock
				try
				{
					// Always loop after a wake, since release wakes every waiter and another
					// thread may take ownership first.
					this.wait();
				}
				catch (InterruptedException ex)
				{
					// An interrupt is logged and the loop keeps waiting, so acquire never returns
					// early because of one.
					LOG.info("Wait was interrupted.", ex);
				}
			}
			// This transaction has acquired the lock.
			m_owner = Thread.currentThread();
		}
		// While we have active enters, wait for those enters to finish. The count is checked under
		// the monitor that exit notifies with, so no wake is missed.
		synchronized (m_referenceMonitor)
		{
			while (m_count > 0)
			{
				try
				{
					m_referenceMonitor.wait();
				}
				catch (InterruptedException ex)
				{
					LOG.info("Wait was interrupted.", ex);			
				}
			}
		}
		// Done waiting
	}
	/**
	 * Requests that this thread be allowed access to the block so it can change its reference count.
	 * <p>
	 * If the block is currently locked, wait.
	 * <p>
	 * Nested enters are allowed, and pass an acquire that waits for this thread's enters to finish.
	 */
	public synchronized void enter()
	{
		long[] held = m_held.get();
		// While the lock is held, wait for it to get released before incrementing the count.
		while (m_owner != null && held[0] == 0)
		{
			// The transaction has to wait for the object to be unlocked.
			try
			{
				this.wait();
			} 
			catch (InterruptedException ex)
			{
				LOG.info("Wait was interrupted.", ex);
			}
		}
		// It's okay now to increment the hold count.
		m_count++;	
		held[0]++;
	}
	/**
	 * Signals the exiting from a block with a count change.
	 */
	public synchronized void exit()
	{
		// Decrement hold count.
		m_count--;
		m_held.get()[0]--;
		// Now if the hold count is 0
		if ( m_count == 0 )
		{
			// Wake up any thread in acquire waiting for the active enters to finish.
			synchronized (m_referenceMonitor)
			{
				// Taking the monitor is required; notifyAll without holding it throws
				// IllegalMonitorStateException.
				m_referenceMonitor.notifyAll();
			}
		}
	}
	/**
	 * Declares that exclusive access to the block is being released.
	 * <p>
	 * Only the thread that has acquired the block can release it.
	 */
	public synchronized void release()
	{
		// Any other thread, including one that never acquired, gets a RuntimeException and
		// ownership is unchanged.
		if (m_owner != Thread.currentThread())
			throw new RuntimeException();
		m_owner = null;
		// Wakes both blocked acquirers and blocked enter calls, since they all wait on this
		// object.
		this.notifyAll();
	}
}
