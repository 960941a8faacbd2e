/*
 * The repository in service.repository that drives query generation. Each @Query method yields a
 * model class named after it and an OrderQuery method calling it with the request's page.
 * findByNote has no @Query, so it yields nothing.
 */
package com.acme.order.service.repository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;

public interface OrderRepository {

    /**
     * customer_name has no type mark, so FindOrderCustomers gets a String property.
     */
    @Query(value = "select o.order_id/*Long*/, c.customer_name from t_order o join t_customer c on o.customer_id = c.id",
            nativeQuery = true)
    Page<Object[]> findOrderCustomers(Pageable pageable);

    // columns with no table alias
    @Query(value = "select order_id/*Long*/, item_count/*Integer*/ from t_order", nativeQuery = true)
    Page<Object[]> findOrderAmounts(Pageable pageable);

    // no parameters
    @Query(value = "select order_id/*Long*/, note from t_order", nativeQuery = true)
    Page<Object[]> findLatestOrders();

    // derived from its name, with no @Query
    Page<Object[]> findByNote(String note, Pageable pageable);
}
