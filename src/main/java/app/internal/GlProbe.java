package app.internal;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class GlProbe {

  /**
   * Runs the probe at once if the decor view already has a window token; otherwise it defers the
   * probe until the view attaches.
   */
  public static void whenAttached(Activity activity, ProbeCallback callback) {
    // Need to run after the decorView is attached to the window.
    View decor = activity.getWindow().getDecorView();
    if (decor.getWindowToken() != null) {
      probe(activity, callback);
    } else {
      decor.addOnAttachStateChangeListener(new DecorAttachListener(decor, activity, callback));
    }
  }

  // Adds a 1x1 GL surface only to read the GPU strings; it removes itself once they arrive.
  public static void probe(Activity activity, ProbeCallback callback) {
    // The renderer calls back on the GL thread, so removing the view and the callback are posted
    // to the UI thread.
    GLSurfaceView glView = new GLSurfaceView(activity);
    glView.setRenderer(
        new GlInfoRenderer(
            info -> {
              activity.runOnUiThread(
                  () -> {
                    // A surface created again before the removal finds the view gone, and is ignored.
                    ViewGroup parent = (ViewGroup) glView.getParent();
                    if (parent == null) return;
                    parent.removeView(glView);
                    callback.onResult(info);
                  });
            }));

    activity.addContentView(glView, new FrameLayout.LayoutParams(1, 1));
  }
}
