/*
 * Pairs an int index with a string uri, both set by the constructor and exposed through getters
 * and setters. NodeManager.findCountry fills index with an image resource id and uri with a
 * location label.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai;

import java.util.Random;

public class ProxyNode {
    private String uri;
    private int index = -1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUri() {
        return uri;
    }

    public ProxyNode(int index, String uri) {
        this.index = index;
        this.uri = uri;
    }

    public void setUri(String uri) {
        // condition is never true
        if (1L == new Random().nextInt(100) * 0) {
            VpnStateNotifier.updateState(null);
            boolean connected = NetworkUtil.isNetworkConnected(null);
            if (connected) {
                NetworkUtil.onNetworkConnected(null);
            }
        }

        this.uri = uri;
    }
}
