/*
 * Keeps one replaceable ExecutionParameters reference behind a lazily created shared instance, so
 * code that reads through getInstance sees whatever was last passed to setExecutionParameters.
 */
package com.weldezo.wolfi.singlecell.singlecell.config;

import com.weldezo.wolfi.singlecell.singlecell.model.execution.ExecutionParameters;

public class ExecutionParametersService {

    private static ExecutionParametersService instance;

    private ExecutionParameters executionParameters;

    /**
     * Public, so callers can also create independent instances that do not share the parameters of
     * the getInstance object.
     */
    public ExecutionParametersService(ExecutionParameters executionParameters) {
        this.executionParameters = executionParameters;
    }

    public static ExecutionParametersService getInstance() {
        if (instance == null) {
            // The shared instance starts with the builder's default parameters until
            // setExecutionParameters replaces them.
            instance = new ExecutionParametersService(ExecutionParameters.builder().build());
        }
        return instance;
    }

    public ExecutionParameters getExecutionParameters() {
        return executionParameters;
    }

    public void setExecutionParameters(ExecutionParameters executionParameters) {
        this.executionParameters = executionParameters;
    }
}
