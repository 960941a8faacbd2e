// Stand-in for the framework's CommonResponse (api-common is served by no registry): only the
// members the generated code calls.
package com.ai.abc.api.model;

import java.io.Serializable;

/**
 * A result with its success flag; the generated controllers answer 500 when it is not a success.
 */
public class CommonResponse<T> implements Serializable {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
