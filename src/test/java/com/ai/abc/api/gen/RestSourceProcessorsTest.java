package com.ai.abc.api.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestSourceProcessorsTest {

    @BeforeAll
    static void build() throws Exception {
        UserBuild.compile(UserBuild.SOURCES.resolve("impl/OrderCommandImpl.java"),
                UserBuild.SOURCES.resolve("impl/OrderStatusQueryImpl.java"));
    }

    private static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), part);
        }
    }

    @Test
    void restControllerSourceProcessorWritesTheController() throws Exception {
        // deleteOrder comes after a method that takes a CommonRequest and still maps to DELETE
        assertHas(UserBuild.read("order-rest", "rest/OrderController.java"),
                "@RequestMapping(\"/order\")",
                "private OrderCommand orderCommand;",
                "@PostMapping(value=\"/orderCommand/createOrder\"",
                "createOrder(@RequestBody CommonRequest<String> request)",
                "if(returnValue.isSuccess()){",
                "@DeleteMapping(value=\"/orderCommand/deleteOrder/{orderId}\"",
                "deleteOrder(@PathVariable(value = \"orderId\") Long orderId)",
                "@PostMapping(value=\"/orderCommand/loadOrder\"",
                "loadOrder(@RequestParam(\"orderId\") Long orderId,@RequestParam(\"region\") String region)");
    }

    @Test
    void restProxySourceProcessorWritesProxiesAndConfiguration() throws Exception {
        assertHas(UserBuild.read("order-rest-proxy", "rest/proxy/OrderStatusQueryRestProxy.java"),
                "public class OrderStatusQueryRestProxy implements OrderStatusQuery{",
                "String url = orderBaseUrl+\"/order/orderStatusQuery/loadOrderName\"+\"?orderId=\"+orderId;",
                "ResponseEntity<String> resultEntity =  restTemplate.exchange(url,HttpMethod.GET,entity, String.class);",
                "String url = orderBaseUrl+\"/order/orderStatusQuery/getStatus\"+\"?orderId=\"+orderId;",
                "ResponseEntity<CommonResponse> resultEntity =  restTemplate.exchange(url,HttpMethod.GET,entity, CommonResponse.class);",
                "restTemplate.exchange(url,HttpMethod.POST,entity, CommonResponse.class);");
        assertHas(UserBuild.read("order-rest-proxy", "rest/proxy/OrderCommandRestProxy.java"),
                "String url = orderBaseUrl+\"/order/orderCommand/deleteOrder\"+\"?orderId=\"+orderId;",
                "restTemplate.delete(url,params);",
                "restTemplate.postForEntity(url,httpRequestEntity,CommonResponse.class);");
        assertHas(UserBuild.read("order-rest-proxy", "rest/proxy/OrderRestConfiguration.java"),
                "@Value(\"${com.ai.component.rest.baseurl.order}\")",
                "public OrderCommand orderCommand(){\n        return new OrderCommandRestProxy();",
                "public OrderStatusQuery orderStatusQuery(){\n        return new OrderStatusQueryRestProxy();");
    }

    @Test
    void aQueryServiceIsReadWithGetButForACommonRequest() throws Exception {
        String controller = UserBuild.read("order-rest", "rest/OrderController.java");
        assertHas(controller, "@PostMapping(value=\"/orderStatusQuery/queryStatuses\"",
                "@GetMapping(value=\"/orderStatusQuery/loadOrderName\"",
                "@GetMapping(value=\"/orderStatusQuery/getStatus\"");
    }

    @Test
    void simpleParamTypeDropsPackagesAtEveryLevel() throws Exception {
        assertEquals("Map<List<Order>>",
                ParamTypeUtil.getSimpleParamType("java.util.Map<java.util.List<com.acme.order.model.Order>>"));
    }
}
