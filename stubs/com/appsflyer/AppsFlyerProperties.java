// Stand-in for AppsFlyer's settings constants.
package com.appsflyer;

public class AppsFlyerProperties {
    public enum EmailsCryptType {
        MD5
    }
}
