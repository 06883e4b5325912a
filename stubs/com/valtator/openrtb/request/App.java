// Stand-in for the Nimbus SDK's OpenRTB App object.
package com.valtator.openrtb.request;

public class App {
    public String name;
    public String bundle;
    public String domain;
    public String storeurl;
}
