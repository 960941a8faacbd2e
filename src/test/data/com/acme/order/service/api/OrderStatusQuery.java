/*
 * The query service interface. queryStatuses takes a CommonRequest and maps to POST, while the two
 * id-taking methods map to GET.
 */
package com.acme.order.service.api;

import com.ai.abc.api.model.CommonRequest;
import com.ai.abc.api.model.CommonResponse;

public interface OrderStatusQuery {

    CommonResponse<String> queryStatuses(CommonRequest<String> request);

    String loadOrderName(Long orderId);

    CommonResponse<String> getStatus(Long orderId);
}
