/*
 * Keeps orders in an in-memory map keyed by a running number. It carries the two annotations that,
 * in the build tests, make the processors write a REST controller and a REST proxy from a class's
 * public methods.
 */
package com.example.order.service.impl;

import java.util.HashMap;
import java.util.Map;

import com.ai.abc.api.gen.annotation.AiAbcRestProxySource;
import com.ai.abc.api.gen.annotation.AiAbcRestSource;
import com.ai.abc.api.model.CommonRequest;
import com.ai.abc.api.model.CommonResponse;

@AiAbcRestSource
@AiAbcRestProxySource
public class OrderCommandImpl {
    private final Map<Long, String> orders = new HashMap<>();

    public CommonResponse<String> createOrder(CommonRequest<String> request) {
        // The key and the name both use the size before the put: with two orders stored, this adds
        // key 3 as "order 3".
        orders.put((long) orders.size() + 1, "order " + (orders.size() + 1));
        return new CommonResponse<>();
    }

    public void deleteOrder(Long orderId) {
        orders.remove(orderId);
    }

    public String loadOrderName(Long orderId) {
        return orders.get(orderId);
    }
}
