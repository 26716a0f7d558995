// Stand-in for the splash-ad library's callback (com.ido.news.splashlibrary, not served).
package com.ido.news.splashlibrary.callback;

public interface SplashCallBack {
    void onSuccess();

    void onFailed();

    void onSkip();

    void onClick();
}
