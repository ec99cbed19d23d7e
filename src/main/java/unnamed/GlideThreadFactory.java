/*
 * Thread factory whose kind fixes how threads are built: kind 0 wraps the task in
 * PriorityRunnable(1) and names the thread glide-active-resources, kind 1 uses GlideThread, and
 * any other kind uses DefaultThread.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class GlideThreadFactory implements ThreadFactory {
  public final int kind;

  public GlideThreadFactory(int kind) {
    super();
    this.kind = kind;
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread thread;
    switch (this.kind) {
      case 0:
        thread =
            new Thread(new PriorityRunnable(1, r), "glide-active-resources");
        break;
      case 1:
        thread = new GlideThread(r);
        break;
      default:
        thread = new DefaultThread(r);
        break;
    }
    return thread;
  }
}
