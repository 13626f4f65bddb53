package com.weldezo.verlo.server.device.framework;

/**
 * Callback that receives a task's result once; T is the result type.
 */
public interface TaskObserver<T> {

  /**
   * Notify the observer of the result of the associated task execution
   *
   * @param result the result of the task
   */
  void notify(T result);
}
