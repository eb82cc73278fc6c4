package net.qualelia.androidfree.sharelib;

/**
 * Interface for listeners interested in when a particular filesystem operation
 * starts and completes.
 */
public interface IHPFSOperationListener {
  /**
   * Each operation gets a start call and a completion call. Failures also arrive through
   * operationCompleted.
   */
  public void operationStarted(HPFSOperation op);
  public void operationCompleted(HPFSOperation op);
}
