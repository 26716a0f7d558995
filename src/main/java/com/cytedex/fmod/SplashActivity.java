/*
 * Runs the launch sequence: a privacy agreement until it has been accepted once, then a storage
 * and audio permission request when needed on API 23 and up, then the splash view, then
 * MainActivity with the incoming isResume flag, after which this activity finishes. Every route to
 * MainActivity goes through jumpWhenCanClick, which navigates only once mCanJump is already set.
 * The splash callbacks and the lifecycle methods share that flag and isSplashShown, so the outcome
 * depends on whether a callback arrives while the activity is resumed or paused.
 */
package com.cytedex.fmod;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zenvivel.privacy.AgreementDialog;
import com.zenvivel.umlibrary.UMPostUtils;
import com.ido.news.splashlibrary.callback.SplashCallBack;
import com.ido.news.splashlibrary.view.SplashView;
import com.ido.news.splashlibrary.view.SplashViewBuilder;
import com.cytedex.fmod.activity.BaseActivity;
import com.cytedex.fmod.activity.MainActivity;
import com.cytedex.fmod.utils.PreferencesUtil;
import com.tools.permissions.library.DOPermissions;

import java.util.List;

public class SplashActivity extends BaseActivity implements DOPermissions.DOPermissionsCallbacks {
    private SplashView idoSplash;
    private FrameLayout mFrameLayout;
    private String[] pers = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Two-step gate. The first jumpWhenCanClick only sets it, and the second navigates. onResume
     * sets it and onPause clears it, so callbacks that arrive while paused navigate only on return.
     */
    private boolean mCanJump = false;
    /**
     * Read from the launching intent in onCreate and passed unchanged to MainActivity; stays false
     * when the intent has no such extra.
     */
    private boolean isResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mFrameLayout = findViewById(R.id.container);
        if (getIntent() != null) {
            isResume = getIntent().getBooleanExtra("isResume", false);
        }
        initUserDialog();
    }

    /**
     * Runtime permission requests exist only from API 23, so older devices go straight to the
     * splash. Request code 11 is not inspected by either callback below; granted and denied both
     * lead to showSplash.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!DOPermissions.getInstance().hasPermission(this, pers)) {
                DOPermissions.getInstance().getPermissions(this,
                        "运行程序需要权限", 11, pers);
            } else {
                showSplash();
            }
        } else {
            showSplash();
        }
    }

    private void initUserDialog() {
        // Built before the agreement step so showSplash always has a view. It is shown only after
        // permissions.
        idoSplash = new SplashViewBuilder(this)
                .setViewGroup(mFrameLayout)
                .setIsFullShow(true)
                .setCallBack(new SplashCallBack() {
                    @Override
                    public void onSuccess() {
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onFailed() {
                        // Setting the gate first makes a failed splash navigate on this very call
                        // instead of only arming the gate, even if onResume has not yet run.
                        mCanJump = true;
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onSkip() {
                        jumpWhenCanClick();
                    }

                    @Override
                    public void onClick() {
                        jumpWhenCanClick();
                    }
                })
                .creat();
        // A missing preference reads as true, so a fresh install shows the agreement. The flag is
        // saved as false only inside onOkClick, so the dialog keeps appearing on each launch until
        // it is accepted.
        boolean isFirstAgreement = PreferencesUtil.INSTANCE.getBoolean("isFirstAgreement", true);
        if (isFirstAgreement) {
            AgreementDialog dialog = new AgreementDialog(this);
            dialog.setOkClick(new AgreementDialog.OnBtnClickListener() {
                @Override
                public void onOkClick() {
                    PreferencesUtil.INSTANCE.saveValue("isFirstAgreement", false);
                    // Analytics init runs only when the current process name equals the package
                    // name.
                    if (isMainProcess(SplashActivity.this)) {
                        UMPostUtils.INSTANCE.init(SplashActivity.this);
                    }
                    checkPermission();
                }

                @Override
                public void onUnOKClick() {

                }
            });
            dialog.show();
        } else {
            checkPermission();
        }
    }

    private Boolean isMainProcess(Context context) {
        return getPackageName().equals(getCurrentProcessName(context));
    }

    /**
     * Scans the running processes for the one whose pid matches this process. If none matches, the
     * empty string is returned, so isMainProcess yields false.
     */
    private String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context .getSystemService(Context.ACTIVITY_SERVICE);
        String processName = "";
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }

    /**
     * Both a permission callback and onResume can reach showSplash; this flag makes the splash
     * view's show() run at most once.
     */
    boolean isSplashShown = false;
    private void showSplash() {
        if (idoSplash != null) {
            if (!isSplashShown) {
                idoSplash.show();
                isSplashShown = true;
            }
        } else {
            mCanJump = true;
            jumpWhenCanClick();
        }
    }

    /**
     * When the gate is clear, the call only sets it and the next call navigates. Example: while
     * resumed, onResume has left mCanJump true, so the first splash callback opens MainActivity;
     * while paused, onPause has cleared it, so the callback only sets it and onResume later calls
     * back here to navigate.
     */
    private void jumpWhenCanClick() {
        if (mCanJump) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isResume", isResume);
            startActivity(intent);
            finish();
        } else {
            mCanJump = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //屏蔽返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            // Returning true consumes the back key, so the user cannot leave the splash or
            // agreement step with it; other keys get the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMPostUtils.INSTANCE.onActivityResume(this);
        // If the gate was set while paused, a splash already shown opens MainActivity on return;
        // otherwise the permission step runs again.
        if (mCanJump) {
            if (isSplashShown) {
                jumpWhenCanClick();
            } else {
                checkPermission();
            }
        }
        // Set on every resume, so a callback arriving while the activity is in the foreground
        // navigates on its first call.
        mCanJump = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        UMPostUtils.INSTANCE.onActivityPause(this);
        // Cleared so a splash callback arriving while paused only arms the gate instead of
        // starting MainActivity in the background.
        mCanJump = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DOPermissions.getInstance().setRequestPermission(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        showSplash();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> dinePerms) {
        // A refusal does not block the app; the splash is shown just as when permissions are
        // granted.
        showSplash();
    }
}
