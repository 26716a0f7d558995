// Stand-in for the splash-ad library's builder (com.ido.news.splashlibrary, not served).
package com.ido.news.splashlibrary.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.ido.news.splashlibrary.callback.SplashCallBack;

public class SplashViewBuilder {
    final Activity activity;
    ViewGroup viewGroup;
    boolean fullShow;
    SplashCallBack callBack;

    public SplashViewBuilder(Activity activity) {
        this.activity = activity;
    }

    public SplashViewBuilder setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
        return this;
    }

    public SplashViewBuilder setIsFullShow(boolean fullShow) {
        this.fullShow = fullShow;
        return this;
    }

    public SplashViewBuilder setCallBack(SplashCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public SplashView creat() {
        return new SplashView(this);
    }
}
