/*
 * Static helpers for devices whose Build.BRAND matches the string in isVivoDevice: a cached brand
 * check, launchers for a per-app permission page, a notification settings page and a market
 * listing, and a floating-window permission query. The two settings launchers return true only
 * when no exception was thrown while starting the activity. The permission query reads a row for
 * this package from one content provider and falls back to a second provider when the first gives
 * no cursor or no row.
 */
package com.zenvivel.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class DevicesUtils_Vivo {

    /**
     * Null means not yet checked; the comparison is exact and case-sensitive and runs once per
     * process.
     */
    private static Boolean isVivoDevice;

    public static Boolean isVivoDevice() {
        if (isVivoDevice == null) {
            isVivoDevice = Build.BRAND.equals("vivo");
        }
        return isVivoDevice;
    }

    /**
     * 打开VIVO手机中本应用的权限详情页
     * @return 返回值true表示成功，false表示失败
     *
     */
    public static boolean openVIVOSetting(Context context, int requestCode) {
        boolean isSuccess = false;
        Intent intent = new Intent();
        // The target page receives the package name here and the app label below as extras.
        intent.putExtra("packagename", context.getPackageName());

        try {
            ApplicationInfo info = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0).applicationInfo;
            String appName = info.loadLabel(context.getApplicationContext().getPackageManager()).toString();
            // NEW_TASK is needed when the context is not an Activity. With it, startActivityForResult
            // would get an immediate cancel instead of the page's result.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("title", appName);
            // In the "package/.Class" form, unflattenFromString expands the leading dot with the
            // package part to form the full class name.
            ComponentName comp = ComponentName.unflattenFromString("com.vivo.permissionmanager/" + ".activity.SoftPermissionDetailActivity");
            intent.setComponent(comp);
            if(context instanceof Activity) {
                ((Activity)context).startActivityForResult(intent,requestCode);
            } else {
                context.startActivity(intent);
            }
            // Reached only if looking up the package info and label and starting the activity all
            // succeed; an ActivityNotFoundException when the component does not exist lands in the
            // catch and leaves false.
            isSuccess = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 打开VIVO手机的通知栏设置
     * @return 返回值true表示成功，false表示失败
     *
     */
    public static boolean openNotificationSetting(Context context) {
        boolean isSuccess = false;
        Intent intent = new Intent();
        ComponentName comp = ComponentName.unflattenFromString("com.android.systemui/" + "com.vivo.systemui.statusbar.notification.settings.StatusbarSettingActivity");
        intent.setComponent(comp);
        try {
            context.startActivity(intent);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Returns true when the first matching row's state value is 0. Example: currentstate 0 gives
     * true and 1 gives false; a null or empty cursor defers to getNewFloatPermissionStatus.
     */
    public static boolean getFloatPermissionStatus(Context context)  {
        String pkg = context.getPackageName();
        String uriString = "content://com.iqoo.secure.provider.secureprovider/allowfloatwindowapp";
        Uri uri = Uri.parse(uriString);
        String selection = "pkgname = ?";
        String[] selectionArgs = new String[] { pkg };
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cursor != null) {
            int currentmode = 0;
            cursor.getColumnNames();
            if (cursor.moveToFirst()) {
                try {
                    // If reading currentstate throws IllegalStateException, the currentmode column
                    // is read instead.
                    currentmode = cursor.getInt(cursor.getColumnIndex("currentstate"));
                } catch (IllegalStateException e) {
                    currentmode = cursor.getInt(cursor.getColumnIndex("currentmode"));
                }
                cursor.close();
                return currentmode == 0;
            }
            cursor.close();
            // The empty cursor is closed before the second provider is queried.
            return getNewFloatPermissionStatus(context);
        }
        return getNewFloatPermissionStatus(context);
    }

    private static boolean getNewFloatPermissionStatus(Context context) {
        String pkg = context.getPackageName();

        String uriString = "content://com.vivo.permissionmanager.provider.permission/float_window_apps";
        Uri uri = Uri.parse(uriString);
        String selection = "pkgname = ?";
        String[] selectionArgs = new String[] { pkg };
        Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
        if (cursor != null) {
            int currentmode = 0;
            if (cursor.moveToFirst()) {
                try {
                    currentmode = cursor.getInt(cursor.getColumnIndex("currentstate"));
                } catch (IllegalStateException e) {
                    currentmode = cursor.getInt(cursor.getColumnIndex("currentmode"));
                }
                cursor.close();
                return currentmode == 0;
            }
            cursor.close();
        }
        // Unlike the first query there is no further fallback: no cursor or no matching row means
        // false.
        return false;
    }

    public static void jump2VivoMarket(Activity activity, String appPackage) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("vivomarket://details?id=" + appPackage));
        // Nothing here catches ActivityNotFoundException, so it reaches the caller when no app
        // handles the market URI scheme.
        activity.startActivity(intent);
    }
}
