/*
 * Interface for tasks that can be cancelled or given a time limit.
 */
package app.task;

public interface Cancellable {
  public void cancel();
  public void setTimeout(long timeout);
}
