/*
 * Runs the join-query generator through real javac builds and checks what it leaves on disk. It
 * expects model classes and the OrderQuery interface compiled into module target/classes, plus
 * OrderQueryImpl, controller, proxy and configuration sources under generated-sources. All
 * building happens once in build(), in a fixed order, so every test reads the last build's output.
 * One test compiles the generated sources and calls OrderQueryImpl through a class loader with a
 * proxied repository; another calls SqlParser directly.
 */
package com.ai.abc.api.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageImpl;

class JoinQuerySourceProcessorTest {

    @BeforeAll
    static void build() throws Exception {
        // ApiCreator asks Maven for the Query interface's classpath through this module's pom
        Path apiPom = Files.createDirectories(Paths.get("order-service-api")).resolve("pom.xml");
        // Copies the example module's pom from basedir into ./order-service-api. REPLACE_EXISTING
        // lets a rerun overwrite the previous copy.
        Files.copy(Paths.get(System.getProperty("basedir"), "example", "order-service-api", "pom.xml"), apiPom,
                StandardCopyOption.REPLACE_EXISTING);
        // a first build with one method more, then the repository as it is now
        Path repository = UserBuild.SOURCES.resolve("repository/OrderRepository.java");
        String source = new String(Files.readAllBytes(repository), StandardCharsets.UTF_8);
        Path wider = Files.createDirectories(Paths.get("wider")).resolve("OrderRepository.java");
        // String.replace changes every "}\n". The interface's only brace is its closing one, so
        // findOrderNotes is inserted exactly once, just before it.
        Files.write(wider, source.replace("}\n", "    @Query(\"select o.note from t_order o\")\n"
                + "    Page<Object[]> findOrderNotes(Pageable pageable);\n}\n").getBytes(StandardCharsets.UTF_8));
        // This first build includes findOrderNotes. aSecondBuildRewritesQueryImplWhole later
        // checks that none of it survives the second build.
        UserBuild.compile(wider);
        // a repository outside service.repository comes first, and is left alone
        UserBuild.compile(UserBuild.SOURCES.resolve("NoteRepository.java"), repository);
    }

    @Test
    void generatesModelsQueryInterfaceAndRestLayer() throws Exception {
        // The models and the interface appear as compiled classes in their own modules'
        // target/classes, not in the order-service directory given to javac.
        assertTrue(Files.isRegularFile(Paths.get("order-model/target/classes/com/acme/order/model/FindOrderCustomers.class")));
        assertTrue(Files.isRegularFile(Paths.get("order-model/target/classes/com/acme/order/model/FindOrderAmounts.class")));
        assertTrue(Files.isRegularFile(Paths.get("order-service-api/target/classes/com/acme/order/service/api/OrderQuery.class")));
        String impl = UserBuild.read("order-service", "service/impl/OrderQueryImpl.java");
        String controller = UserBuild.read("order-rest", "rest/OrderQueryController.java");
        String proxy = UserBuild.read("order-rest-proxy", "rest/proxy/OrderQueryRestProxy.java");
        for (String method : new String[]{"findOrderCustomers", "findOrderAmounts"}) {
            // Each paged method is called with a PageRequest built from the request's page number
            // and page size.
            assertTrue(impl.contains("orderRepository." + method + "(PageRequest.of(commonRequest.getPageNumber(),commonRequest.getPageSize()))"));
            assertTrue(controller.contains("@PostMapping(value=\"/orderQuery/" + method + "\""));
            // The proxy URL is the base URL plus /order, then /orderQuery and the method name.
            assertTrue(proxy.contains("String url = orderBaseUrl+\"/order/orderQuery/" + method + "\";"));
        }
        assertTrue(UserBuild.read("order-rest-proxy", "rest/proxy/OrderQueryRestConfiguration.java")
                .contains("public OrderQuery orderQuery(){\n        return new OrderQueryRestProxy();"));
        // a method with no @Query is not served, and a repository elsewhere gets nothing
        assertFalse(impl.contains("findByNote") || controller.contains("findByNote") || proxy.contains("findByNote"));
        // A repository elsewhere getting nothing is checked as no service-model directory being
        // created.
        assertFalse(Files.exists(Paths.get("service-model")));
    }

    @Test
    void generatedCodeCompilesAndQueryImplLeavesNullColumnsUnset() throws Exception {
        // The annotation source is compiled alongside because OrderQueryImpl carries that
        // annotation.
        UserBuild.compile(UserBuild.DATA.resolve("com/ai/abc/core/annotations/TenantCodeFilterEnable.java"),
                UserBuild.generated("order-service", "service/impl/OrderQueryImpl.java"),
                UserBuild.generated("order-rest", "rest/OrderQueryController.java"),
                UserBuild.generated("order-rest-proxy", "rest/proxy/OrderQueryRestProxy.java"),
                UserBuild.generated("order-rest-proxy", "rest/proxy/OrderQueryRestConfiguration.java"));
        URL[] classes = {Paths.get("order-model/target/classes").toUri().toURL(),
                Paths.get("order-service-api/target/classes").toUri().toURL(),
                Paths.get("order-service/target/classes").toUri().toURL()};
        try (URLClassLoader loader = new URLClassLoader(classes, getClass().getClassLoader())) {
            Class<?> repositoryType = loader.loadClass("com.acme.order.service.repository.OrderRepository");
            // Every repository call, whatever the method, answers one page holding a single row
            // with two null columns.
            Object repository = Proxy.newProxyInstance(loader, new Class<?>[]{repositoryType},
                    (proxy, method, args) -> new PageImpl<>(Collections.singletonList(new Object[]{null, null})));
            Class<?> implType = loader.loadClass("com.acme.order.service.impl.OrderQueryImpl");
            // OrderQueryImpl is built with its no-argument constructor, so its repository field is
            // filled by reflection.
            Object impl = implType.getConstructor().newInstance();
            Field field = implType.getDeclaredField("orderRepository");
            field.setAccessible(true);
            field.set(impl, repository);

            // findLatestOrders takes no arguments and returns a List; row 0 is the model built
            // from the null row.
            Object row = ((List<?>) implType.getMethod("findLatestOrders").invoke(impl)).get(0);
            // Both getters return null, so a null column leaves its property unset.
            assertNull(row.getClass().getMethod("getOrderId").invoke(row));
            assertNull(row.getClass().getMethod("getNote").invoke(row));
        }
    }

    @Test
    void modelHasASetterForEveryColumnQueryImplSets() throws Exception {
        URL models = Paths.get("order-model/target/classes").toUri().toURL();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{models})) {
            // with a table alias, and without one
            loader.loadClass("com.acme.order.model.FindOrderCustomers").getMethod("setCustomerName", String.class);
            Class<?> amounts = loader.loadClass("com.acme.order.model.FindOrderAmounts");
            // The type marks fix the setter parameter types, and the columns without an alias
            // still get setters.
            amounts.getMethod("setOrderId", Long.class);
            amounts.getMethod("setItemCount", Integer.class);
        }
    }

    @Test
    void aSecondBuildRewritesQueryImplWhole() throws Exception {
        String impl = UserBuild.read("order-service", "service/impl/OrderQueryImpl.java");
        assertFalse(impl.contains("findOrderNotes"));
        // endsWith pins the exact closing lines, so no text from the first build may remain after
        // the class.
        assertTrue(impl.endsWith("        return retList;\n    }\n}\n"));
    }

    @Test
    void selectedFieldNamesReadTypeMarksAndDefaultToString() {
        // a line break with no space after it, and a mark with spaces around it
        List<Map<String, String>> fields = SqlParser.selectedFieldNames(
                "select\no.order_id/*Long*/,\n  c.customer_name,\nc.level /* Integer */ from t_order o join t_customer c");
        assertEquals(Arrays.asList(Collections.singletonMap("o.order_id", "Long"),
                Collections.singletonMap("c.customer_name", "String"), Collections.singletonMap("c.level", "Integer")), fields);
    }
}
