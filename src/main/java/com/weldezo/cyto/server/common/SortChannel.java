package com.weldezo.cyto.server.common;

/**
 * The sort channels a cell can be sent to: channel A, channel C, or both of them.
 */
public enum SortChannel {
  A,
  C,
  BOTH
}
