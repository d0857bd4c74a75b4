/*
 * Holds one optional SourceListener and passes itself to it on notifyTriggered, which does nothing
 * while none is set; notifyTriggered reads the listener through the overridable getter.
 */
package app.trigger;

import e.c.b.e.trigger.TriggerMonitor;

public abstract class BaseObserver {

  private TriggerMonitor.SourceListener listener;

  public final void notifyTriggered() {
    TriggerMonitor.SourceListener currentListener = this.getListener();
    if (currentListener != null) {
      currentListener.onTriggered(this);
    }

  }

  public TriggerMonitor.SourceListener getListener() {
    return this.listener;
  }

  public void setListener(TriggerMonitor.SourceListener listener) {
    this.listener = listener;
  }
}
