package com.example.order.service.repository;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;

public interface OrderRepository {

    @Query(value = "select o.order_id/*Long*/, c.customer_name from t_order o join t_customer c on o.customer_id = c.id",
            nativeQuery = true)
    Page<Object[]> findOrderCustomers(Pageable pageable);

    /**
     * Three columns: order_id is Long, item_count is Integer and product_name defaults to String.
     */
    @Query(value = "select o.order_id/*Long*/, i.item_count/*Integer*/, i.product_name from t_order o join t_order_item i on i.order_id = o.order_id",
            nativeQuery = true)
    Page<Object[]> findOrderItems(Pageable pageable);
}
