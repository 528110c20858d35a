package app.internal;

import io.rallavik.sdk.Rallavik;

/**
 * Holds the Rallavik instance whose pending callbacks a response completes.
 */
public final class RallavikRef {

  public final Rallavik rallavik;

  public RallavikRef(Rallavik rallavik) {
    this.rallavik = rallavik;
  }
}
