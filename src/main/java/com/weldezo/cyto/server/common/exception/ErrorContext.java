package com.weldezo.cyto.server.common.exception;

import java.util.Map;

/**
 * Describes where an error happened, e.g. the device id and the device settings at that time.
 */
@FunctionalInterface
public interface ErrorContext {

  Map<String, String> getTaskInfo();
}
