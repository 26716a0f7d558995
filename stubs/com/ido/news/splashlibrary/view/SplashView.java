// Stand-in for the splash-ad view (com.ido.news.splashlibrary, not served). No ad service is
// reached and no ad is served: show() reports onFailed to the callback.
package com.ido.news.splashlibrary.view;

public class SplashView {
    private final SplashViewBuilder builder;

    SplashView(SplashViewBuilder builder) {
        this.builder = builder;
    }

    public void show() {
        if (builder.callBack != null) {
            builder.callBack.onFailed();
        }
    }
}
