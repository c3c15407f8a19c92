/*
 * Order and count values sent by a page; the fields have getters only.
 */
package com.norberel.hx.driver.entity;

/**
 * 页面event.setOrder的参数
 */
public class OrderBean {

    private int order;
    private int count;

    public int getOrder() {
        return order;
    }

    public int getCount() {
        return count;
    }
}
