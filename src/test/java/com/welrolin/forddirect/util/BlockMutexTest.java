/*
 * Tests BlockMutex as a shared/exclusive lock. Any number of enter/exit sections may be held at
 * once, while acquire/release gives one thread sole use. acquire must wait for the last exit, new
 * enters must wait while it is held, and only the acquiring thread may release. Threads are
 * started with start, and awaitWaiting spins until a thread is parked, so an unchanged latch count
 * shows that thread is really blocked rather than merely slow.
 */
package com.welrolin.forddirect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BlockMutexTest
{
    /**
     * JUnit 4 builds a new test instance per test method, so each test starts with an unheld
     * mutex.
     */
    private final BlockMutex m_mutex = new BlockMutex();

    @Test(timeout = 10000)
    public void acquireWaitsForTheLastExitAndKeepsNewEntersOut() throws Exception
    {
        final CountDownLatch acquired = new CountDownLatch(1);
        final CountDownLatch releaseNow = new CountDownLatch(1);
        // The main thread holds one enter, so the owner's acquire has to wait.
        m_mutex.enter();
        Thread owner = start(new Runnable() {
            public void run()
            {
                m_mutex.acquire();
                acquired.countDown();
                await(releaseNow);
                m_mutex.release();
            }
        });
        awaitWaiting(owner);
        // A nested enter returns while the acquire waits.
        m_mutex.enter();
        m_mutex.exit();
        // The enter count went 1 to 2 and back to 1, so acquire must still be blocked and the
        // latch still at 1.
        assertEquals(1, acquired.getCount());
        // This exit brings the count to 0, which is what lets acquire return.
        m_mutex.exit();
        assertTrue(acquired.await(10, TimeUnit.SECONDS));

        final CountDownLatch entered = new CountDownLatch(1);
        Thread reader = start(new Runnable() {
            public void run()
            {
                m_mutex.enter();
                entered.countDown();
                m_mutex.exit();
            }
        });
        awaitWaiting(reader);
        // The reader is parked in enter while the owner holds the mutex, so entered has not been
        // counted down.
        assertEquals(1, entered.getCount());
        releaseNow.countDown();
        assertTrue(entered.await(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 10000)
    public void acquireSeesALastExitThatRacesItsWait() throws Exception
    {
        Thread reader = start(new Runnable() {
            public void run()
            {
                // 200000 tight rounds on each side give many chances for an exit to land between
                // acquire's check and its wait. A missed wakeup hangs the loop until the 10-second
                // timeout fails the test.
                for (int i = 0; i < 200000; i++)
                {
                    m_mutex.enter();
                    m_mutex.exit();
                }
            }
        });
        for (int i = 0; i < 200000; i++)
        {
            m_mutex.acquire();
            m_mutex.release();
        }
        reader.join();
    }

    @Test
    public void releaseByAnotherThreadThrows() throws Exception
    {
        final Throwable[] thrown = new Throwable[1];
        m_mutex.acquire();
        Thread other = start(new Runnable() {
            public void run()
            {
                try
                {
                    m_mutex.release();
                }
                catch (RuntimeException ex)
                {
                    // The exception is kept in an array and asserted on the main thread after
                    // join, because an assertion failing inside another thread would not fail the
                    // test.
                    thrown[0] = ex;
                }
            }
        });
        other.join();
        assertTrue(thrown[0] instanceof RuntimeException);
        // The acquiring thread releases, so the mutex is left unheld.
        m_mutex.release();
    }

    private static Thread start(Runnable task)
    {
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }

    private static void awaitWaiting(Thread thread)
    {
        // Only WAITING ends the spin. A thread in BLOCKED or TIMED_WAITING keeps it going until
        // the test's timeout.
        while (thread.getState() != Thread.State.WAITING)
            Thread.yield();
    }

    private static void await(CountDownLatch latch)
    {
        try
        {
            latch.await();
        }
        catch (InterruptedException ex)
        {
            // Runnable.run cannot throw the checked InterruptedException, so it is wrapped.
            throw new RuntimeException(ex);
        }
    }
}
