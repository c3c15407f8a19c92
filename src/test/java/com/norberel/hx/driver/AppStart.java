package com.norberel.hx.driver;

import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: the app in Robolectric, its Android host, with the back-end
 * stand-in running; prints what the main screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        startMain();
        System.out.println("title: " + ((TextView) main.findViewById(R.id.tv_title)).getText());
        System.out.println("page:  " + lastUrl(main));
    }
}
