/*
 * Renderer that gathers the GPU renderer, vendor and version strings each time a surface is
 * created, and passes them to the callback in one map.
 */
package app.internal;

import android.opengl.GLSurfaceView;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlInfoRenderer implements GLSurfaceView.Renderer {

  public final ProbeCallback callback;

  public GlInfoRenderer(ProbeCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
    HashMap info = new HashMap();
    info.put("renderer", gl.glGetString(GL10.GL_RENDERER));
    info.put("vendor", gl.glGetString(GL10.GL_VENDOR));
    info.put("version", gl.glGetString(GL10.GL_VERSION));
    // Runs on the GL thread, so a callback that touches views must move to the UI thread itself.
    callback.onResult(info);
  }

  @Override public final void onSurfaceChanged(GL10 gl, int width, int height) {
  }

  @Override public final void onDrawFrame(GL10 gl) {
  }
}
