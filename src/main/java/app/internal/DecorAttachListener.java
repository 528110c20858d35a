/*
 * One-shot listener that waits for the decor view to attach to a window, then unregisters itself
 * and starts the GL probe for its stored activity and callback.
 */
package app.internal;

import android.app.Activity;
import android.view.View;

public final class DecorAttachListener implements View.OnAttachStateChangeListener {

    public final View view;
    public final Activity activity;
    public final ProbeCallback callback;

    public DecorAttachListener(View view, Activity activity, ProbeCallback callback) {
      this.view = view;
      this.activity = activity;
      this.callback = callback;
    }

    @Override public final void onViewAttachedToWindow(View view) {
      // Removed first so that a later reattach does not probe a second time.
      this.view.removeOnAttachStateChangeListener(this);
      GlProbe.probe(activity, callback);
    }

    @Override public final void onViewDetachedFromWindow(View view) {
    }
    
  }
