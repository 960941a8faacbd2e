/*
 * The command service interface. The generated controller injects it, and the generated
 * OrderCommandRestProxy is returned as it; the parameters decide each endpoint's mapping.
 */
package com.acme.order.service.api;

import com.ai.abc.api.model.CommonRequest;
import com.ai.abc.api.model.CommonResponse;

public interface OrderCommand {

    CommonResponse<String> createOrder(CommonRequest<String> request);

    void deleteOrder(Long orderId);

    String loadOrder(Long orderId, String region);

    Boolean deleteOrderItem(Long orderId, Long itemId);

    void clearOrders();
}
