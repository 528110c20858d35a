/*
 * IOException thrown for non-200 HTTP responses; it carries the status and body.
 */
package app.internal;

import java.io.IOException;

public final class RallavikException extends IOException {
    public RallavikException(String message) {
        super(message);
    }
}
