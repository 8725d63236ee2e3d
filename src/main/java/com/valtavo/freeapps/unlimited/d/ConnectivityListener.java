/*
 * Callbacks through which a connectivity probe reports its outcome.
 */
package com.valtavo.freeapps.unlimited.d;

public interface ConnectivityListener {
  void onSuccess();

  void onFailure();

  void onTimeout();
}
