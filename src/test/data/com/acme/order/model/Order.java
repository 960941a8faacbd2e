package com.acme.order.model;

// the component's root entity, in the model package that the generated code imports
public class Order {
}
