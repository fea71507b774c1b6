/*
 * Holder of two flags, a password string defaulting to six zeros, a locale defaulting to Chinese,
 * and empty device name and address strings.
 */
package com.example.qkcar;

import java.util.Locale;

public class qkdata {

    boolean remPassword;
    boolean autoLoad;
    String strPassword;
    Locale iLanguage;
    String device_name;
    String device_address;

    public qkdata() {
        remPassword = false;
        autoLoad = false;
        strPassword = "000000";
        iLanguage = Locale.CHINESE;
        device_name = "";
        device_address="";
    }
}
