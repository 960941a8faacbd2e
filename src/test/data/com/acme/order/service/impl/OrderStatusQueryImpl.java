/*
 * Annotated query service compiled together with OrderCommandImpl, so both feed one
 * OrderController. Its id-taking methods become GET endpoints, and the proxy sends the id as a
 * query string.
 */
package com.acme.order.service.impl;

import com.ai.abc.api.gen.annotation.AiAbcRestProxySource;
import com.ai.abc.api.gen.annotation.AiAbcRestSource;
import com.ai.abc.api.model.CommonRequest;
import com.ai.abc.api.model.CommonResponse;

@AiAbcRestSource
@AiAbcRestProxySource
public class OrderStatusQueryImpl {

    public CommonResponse<String> queryStatuses(CommonRequest<String> request) {
        return new CommonResponse<>();
    }

    public String loadOrderName(Long orderId) {
        return "order " + orderId;
    }

    public CommonResponse<String> getStatus(Long orderId) {
        return new CommonResponse<>();
    }
}
