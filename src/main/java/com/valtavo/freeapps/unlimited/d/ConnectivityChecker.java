/*
 * Probes internet reachability by requesting a URL that answers with an empty 204, on a new thread
 * for each check, and reports the outcome to a ConnectivityListener from that thread. Any reply
 * other than 204 or an empty 200, and any exception including a connect or read timeout, is
 * reported as onFailure; onTimeout is not called here.
 */
package com.valtavo.freeapps.unlimited.d;

import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectivityChecker {
  public static ConnectivityChecker getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public void check(final ConnectivityListener listener) {
    try {
      new Thread(
              new Runnable() {
                @Override
                public void run() {
                  HttpURLConnection urlConnection = null;
                  try {
                    URL url = new URL("https://www.google.com/generate_204");

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestProperty("Connection", "close");
                    // Redirects are not followed, so a 3xx reply is reported as a failure instead
                    // of being chased to another page.
                    urlConnection.setInstanceFollowRedirects(false);
                    urlConnection.setUseCaches(false);
                    // Connecting and each read are bounded, at 6000 ms.
                    urlConnection.setConnectTimeout(6000);
                    urlConnection.setReadTimeout(6000);
                    urlConnection.connect();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == 204
                            || (responseCode == 200 && getContentLength(urlConnection) == 0)) {
                      listener.onSuccess();
                    } else {
                      listener.onFailure();
                    }
                  } catch (Throwable ex) {
                    ex.printStackTrace();
                    listener.onFailure();
                  } finally {
                    if (urlConnection != null) {
                      urlConnection.disconnect();
                    }
                  }
                }
              })
          .start();
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  private long getContentLength(HttpURLConnection urlConnection) {
    // getContentLengthLong exists from API 24 (N); older releases use the int variant, which
    // returns -1 when the length is unknown or too large for an int.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return urlConnection.getContentLengthLong();
    }

    return urlConnection.getContentLength();
  }

  private static class SingletonHolder {
    private static final ConnectivityChecker INSTANCE = new ConnectivityChecker();
  }
}
