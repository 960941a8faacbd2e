/*
 * Compiles the two annotated service implementations once, then checks the controller, REST
 * proxies and configuration the processors wrote for exact fragments. The fragments pin each
 * endpoint's HTTP method, path and parameter binding, and the matching URL and exchange call on
 * the proxy side. One test compiles the generated sources with the service interfaces to show they
 * fit together, and one calls ParamTypeUtil directly.
 */
package com.ai.abc.api.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestSourceProcessorsTest {

    @BeforeAll
    static void build() throws Exception {
        // Both implementations share one javac run, so a single OrderController holds the
        // endpoints of both services.
        UserBuild.compile(UserBuild.SOURCES.resolve("impl/OrderCommandImpl.java"),
                UserBuild.SOURCES.resolve("impl/OrderStatusQueryImpl.java"));
    }

    /**
     * Each fragment is checked separately and passed as the failure message, so a failure names
     * the missing fragment.
     */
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
                "loadOrder(@RequestParam(\"orderId\") Long orderId,@RequestParam(\"region\") String region)",
                "@DeleteMapping(value=\"/orderCommand/deleteOrderItem/{orderId}/{itemId}\"",
                // written as UTF-8 whatever the platform charset, which the build sets to another
                "log.error(\"业务执行错误\",e);");
    }

    @Test
    void theGeneratedControllerAndProxiesCompile() throws Exception {
        // Order.java and both interfaces go in because the generated code imports them. Any
        // compile error fails UserBuild's zero exit-code assert.
        UserBuild.compile(UserBuild.DATA.resolve("com/acme/order/model/Order.java"),
                UserBuild.SOURCES.resolve("api/OrderCommand.java"), UserBuild.SOURCES.resolve("api/OrderStatusQuery.java"),
                UserBuild.generated("order-rest", "rest/OrderController.java"),
                UserBuild.generated("order-rest-proxy", "rest/proxy/OrderCommandRestProxy.java"),
                UserBuild.generated("order-rest-proxy", "rest/proxy/OrderStatusQueryRestProxy.java"),
                UserBuild.generated("order-rest-proxy", "rest/proxy/OrderRestConfiguration.java"));
    }

    @Test
    void restProxySourceProcessorWritesProxiesAndConfiguration() throws Exception {
        // GET calls send only headers and read the body as the declared return type, String or
        // CommonResponse.
        assertHas(UserBuild.read("order-rest-proxy", "rest/proxy/OrderStatusQueryRestProxy.java"),
                "public class OrderStatusQueryRestProxy implements OrderStatusQuery{",
                "String url = orderBaseUrl+\"/order/orderStatusQuery/loadOrderName\"+\"?orderId=\"+orderId;",
                "HttpEntity entity = new HttpEntity<>(headers);",
                "ResponseEntity<String> resultEntity =  restTemplate.exchange(url,HttpMethod.GET,entity, String.class);",
                "String url = orderBaseUrl+\"/order/orderStatusQuery/getStatus\"+\"?orderId=\"+orderId;",
                "ResponseEntity<CommonResponse> resultEntity =  restTemplate.exchange(url,HttpMethod.GET,entity, CommonResponse.class);",
                "restTemplate.exchange(url,HttpMethod.POST,entity, CommonResponse.class);");
        // the headers are built per call, and sent where the controller reads each parameter
        String commandProxy = UserBuild.read("order-rest-proxy", "rest/proxy/OrderCommandRestProxy.java");
        // The headers must be a local in each method, not a field shared across calls.
        assertFalse(commandProxy.contains("private HttpHeaders headers"));
        // Path variables are appended with "/" and simple parameters as a query string, matching
        // the controller's @PathVariable and @RequestParam.
        assertHas(commandProxy,
                "String url = orderBaseUrl+\"/order/orderCommand/deleteOrder\"+\"/\"+orderId;",
                "restTemplate.exchange(url,HttpMethod.DELETE,new HttpEntity<>(headers),Void.class,params);",
                "String url = orderBaseUrl+\"/order/orderCommand/deleteOrderItem\"+\"/\"+orderId+\"/\"+itemId;",
                "return restTemplate.exchange(url,HttpMethod.DELETE,new HttpEntity<>(headers),Boolean.class,params).getBody();",
                "String url = orderBaseUrl+\"/order/orderCommand/loadOrder\"+\"?orderId=\"+orderId+\"&region=\"+region;",
                "restTemplate.postForEntity(url,httpRequestEntity,CommonResponse.class);");
        // The base URL comes from a property keyed by the component name, and each service bean is
        // a new proxy.
        assertHas(UserBuild.read("order-rest-proxy", "rest/proxy/OrderRestConfiguration.java"),
                "@Value(\"${com.ai.component.rest.baseurl.order}\")",
                "public OrderCommand orderCommand(){\n        return new OrderCommandRestProxy();",
                "public OrderStatusQuery orderStatusQuery(){\n        return new OrderStatusQueryRestProxy();");
    }

    @Test
    void aQueryServiceIsReadWithGetButForACommonRequest() throws Exception {
        String controller = UserBuild.read("order-rest", "rest/OrderController.java");
        // queryStatuses takes a CommonRequest and maps to POST; loadOrderName and getStatus take
        // only an id and map to GET.
        assertHas(controller, "@PostMapping(value=\"/orderStatusQuery/queryStatuses\"",
                "@GetMapping(value=\"/orderStatusQuery/loadOrderName\"",
                "@GetMapping(value=\"/orderStatusQuery/getStatus\"");
    }

    @Test
    void simpleParamTypeDropsPackagesAtEveryLevel() throws Exception {
        // Package prefixes are dropped inside generic arguments at every depth, and the comma is
        // kept with no space after it.
        assertEquals("Map<List<Order>>",
                ParamTypeUtil.getSimpleParamType("java.util.Map<java.util.List<com.acme.order.model.Order>>"));
        assertEquals("Map<String,List<Order>>",
                ParamTypeUtil.getSimpleParamType("java.util.Map<java.lang.String,java.util.List<com.acme.order.model.Order>>"));
    }
}
