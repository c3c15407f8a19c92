/*
 * Single success flag read from the image-upload response.
 */
package com.norberel.hx.driver.entity;

/**
 * 上传图片服务器的返回
 */
public class ReSponseBean {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
