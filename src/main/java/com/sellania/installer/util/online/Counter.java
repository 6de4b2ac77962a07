package com.sellania.installer.util.online;

/**
 * Lets progress be polled from another thread while a worker runs.
 */
public interface Counter {

    /**
     * Returns the amount of work done so far
     * 
     * @return The work done
     */
    public long getWorkDone();

}
