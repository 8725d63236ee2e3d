/*
 * Receives a fetch outcome: onLoaded when nodes exist, onEmpty for an empty response or list.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai;

public interface NodeCallback {
    void onLoaded();
    void onEmpty();
}
