package io.rallavik.sdk;

import java.util.Map;

/**
 * Answers the public calls: the link's data, or the error that stopped it.
 */
public interface RallavikCallback {
    /**
     * May be an empty map, as when an install matched no link.
     */
    void onData(Map data);

    void onError(Exception ex);
}
