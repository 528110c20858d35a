package io.rallavik.stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the GPU: Robolectric never creates a GL surface, so this shadow of GLSurfaceView
 * calls the renderer's onSurfaceCreated on a thread of its own, as the GL thread would, with a GL10
 * whose glGetString names a stand-in. Registered for every run in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGpuSurfaceView extends ShadowSurfaceView {

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    int name = (Integer) args[0];
                    return name == GL10.GL_RENDERER ? "Stand-in renderer"
                            : name == GL10.GL_VENDOR ? "Stand-in vendor" : "OpenGL ES stand-in";
                });
        // Unlike GLSurfaceView, only onSurfaceCreated runs, with a null config, and nothing draws.
        new Thread(() -> renderer.onSurfaceCreated(gl, null), "GLThread stand-in").start();
    }
}
