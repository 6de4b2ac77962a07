/*
 * Holds one integer thread state, such as THREAD_RUN, THREAD_STOP or THREAD_WAIT, and its
 * synchronized accessors let threads see each other's latest update.
 */
package com.sellania.installer.util;

public class ThreadController {
  private int threadState = 0;

  public static final int THREAD_RUN  = 1;
  public static final int THREAD_STOP = 2;
  public static final int THREAD_WAIT = 3;

  public ThreadController(int aState) {
    this.threadState = aState;
  }

  public synchronized int getState() {
    return this.threadState;
  }

  public synchronized void setState(int aState) {
    this.threadState = aState;
  }
}
