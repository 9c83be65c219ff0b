/*
 * Shows the about layout, reusing TipsActivity's screen and up-arrow navigation.
 */
package com.nordetro.guideresto;

public class AboutActivity extends TipsActivity {

    public AboutActivity() {
        layoutId = R.layout.activity_about;
    }
}
