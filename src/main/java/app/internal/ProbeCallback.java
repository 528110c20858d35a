/*
 * Receives the map of GPU strings collected by the GL probe.
 */
package app.internal;

import java.util.Map;

public interface ProbeCallback {
  void onResult(Map info);
}
