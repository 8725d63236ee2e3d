// Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad ever loads.
package com.google.android.gms.ads;

/** The ad listener: o() clicked, a(int) failed to load, a() closed, e() loaded, d() opened, c() left the app. */
public abstract class b_2 {
    public void o() {
    }

    public void a(int errorCode) {
    }

    public void a() {
    }

    public void e() {
    }

    public void d() {
    }

    public void c() {
    }
}
