// Stand-in for the Baidu location SDK's BDLocation: the address text of a reported location ("" when unknown).
package com.baidu.location;

public class BDLocation {

    private final String addrStr;

    public BDLocation(String addrStr) {
        this.addrStr = addrStr;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
