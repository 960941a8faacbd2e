// Stand-in for the framework's CommonRequest (api-common is served by no registry): only the
// members the generated code calls.
package com.ai.abc.api.model;

import java.io.Serializable;

/**
 * A request with the page wanted; the generated QueryImpl turns the page into a PageRequest.
 */
public class CommonRequest<T> implements Serializable {
    private int pageNumber;
    private int pageSize;

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }
}
