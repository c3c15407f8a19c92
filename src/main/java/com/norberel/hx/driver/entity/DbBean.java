/*
 * Key and content sent by a page; the fields have getters only.
 */
package com.norberel.hx.driver.entity;

/**
 * 页面db.set/db.get的参数
 */
public class DbBean {

    private String key;
    private String content;

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }
}
