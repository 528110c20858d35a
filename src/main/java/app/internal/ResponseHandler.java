/*
 * Wraps the reference that onPostExecute uses to reach the pending install-data callbacks.
 */
package app.internal;

public final class ResponseHandler {
    public final RallavikRef ref;

    public ResponseHandler(RallavikRef ref) {
        this.ref = ref;
    }
}
