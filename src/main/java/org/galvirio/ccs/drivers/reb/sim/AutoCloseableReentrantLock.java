/*
 * Lock whose open() acquires it and returns itself, so try-with-resources releases it through
 * close().
 */
package org.galvirio.ccs.drivers.reb.sim;

import java.util.concurrent.locks.ReentrantLock;

public class AutoCloseableReentrantLock extends ReentrantLock implements AutoCloseable {

    public AutoCloseableReentrantLock open() {
        lock();
        return this;
    }

    @Override
    public void close() {
        unlock();
    }

}
