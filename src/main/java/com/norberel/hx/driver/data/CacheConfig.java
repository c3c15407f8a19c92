/*
 * Lists asset-relative image paths in one array constant, for the code that caches images.
 */
package com.norberel.hx.driver.data;

/**
 * Interface fields are implicitly public, static and final. Only the array reference is final, so
 * its entries can still be changed by any user.
 */
public interface CacheConfig {
    //需要缓存的图片
    String[] imgCache = new String[]{
            "img/driverIndexIcon01.png",
            "img/driverIndexIcon02.png",
            "img/driverIndexIcon03.png",
            "img/driverIndexIcon04.png",
            "img/driverIndexIcon05.png",
            "img/driverIndexIcon05_on.png",
            "img/driverIndexIcon06.png",
            "img/driverIndexIcon07.png",
            "img/driverIndexIcon08.png",
            "img/driverOrderDetailProofAdd.png",
            "img/driverOrderDetailStepIcon.png",
            "img/driverOrderIcon.png",
            "img/driverCarPic.jpg",
            "img/driverHeadPicBg.png",
            "img/driverHeadPicDefault.png",
            "img/driverIcon.png",
            "img/driverIcon1.png",
            "img/ico_off.png",
            "img/ico_on.png",
    };
}
