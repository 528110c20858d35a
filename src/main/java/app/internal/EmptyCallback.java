/*
 * Callback that ignores both data and errors, for fetches whose result is not needed.
 */
package app.internal;

import io.rallavik.sdk.RallavikCallback;

import java.util.Map;

final public class EmptyCallback implements RallavikCallback {
    @Override
    public void onData(Map params) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
