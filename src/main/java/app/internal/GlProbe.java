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
    // The callback is called on the GL thread, so removing the view must be posted to the UI
    // thread.
    GLSurfaceView glView = new GLSurfaceView(activity);
    glView.setRenderer(
        new GlInfoRenderer(
            info -> {
              callback.onResult(info);
              activity.runOnUiThread(
                  () -> {
                    // This assumes the view is still attached; if it was already removed, the
                    // parent is null and removeView throws.
                    ViewGroup parent = (ViewGroup) glView.getParent();
                    parent.removeView(glView);
                  });
            }));

    activity.addContentView(glView, new FrameLayout.LayoutParams(1, 1));
  }
}
