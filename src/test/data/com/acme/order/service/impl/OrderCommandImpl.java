/*
 * Annotated command service that the REST processor tests compile. The generated controller and
 * proxy come from its public method signatures, so the bodies only need to compile.
 */
package com.acme.order.service.impl;

import com.ai.abc.api.gen.annotation.AiAbcRestProxySource;
import com.ai.abc.api.gen.annotation.AiAbcRestSource;
import com.ai.abc.api.model.CommonRequest;
import com.ai.abc.api.model.CommonResponse;

@AiAbcRestSource
@AiAbcRestProxySource
public class OrderCommandImpl {

    public CommonResponse<String> createOrder(CommonRequest<String> request) {
        return new CommonResponse<>();
    }

    public void deleteOrder(Long orderId) {
    }

    public String loadOrder(Long orderId, String region) {
        return region + orderId;
    }

    /**
     * Two Long ids become a DELETE with /{orderId}/{itemId} path variables.
     */
    public Boolean deleteOrderItem(Long orderId, Long itemId) {
        return true;
    }

    public void clearOrders() {
    }
}
