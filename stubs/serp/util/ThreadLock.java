/*
 * Stand-in for serp.util.ThreadLock, which no served serp jar holds: a
 * reentrant lock owned by the thread that takes it.
 */
package serp.util;

import java.util.concurrent.locks.ReentrantLock;

public class ThreadLock
{
    private final ReentrantLock _lock = new ReentrantLock();

    public void lock()
    {
        _lock.lock();
    }

    public void unlock()
    {
        _lock.unlock();
    }

    /**
     * Whether the current thread holds the lock.
     */
    public boolean isLocked()
    {
        return _lock.isHeldByCurrentThread();
    }
}
