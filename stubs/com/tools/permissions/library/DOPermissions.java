// Stand-in for the runtime-permission library (com.tools.permissions.library, not served): a
// working replacement over the platform's permission calls, routing each result to the host's
// DOPermissionsCallbacks.
package com.tools.permissions.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class DOPermissions {
    private static final DOPermissions instance = new DOPermissions();

    public static DOPermissions getInstance() {
        return instance;
    }

    public static DOPermissions get() {
        return instance;
    }

    public boolean hasPermission(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the activity's user for perms; the rationale is shown when the system says one is due.
     */
    public void getPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                break;
            }
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * As getPermissions; the result comes to the fragment's onRequestPermissionsResult.
     */
    public void request(Fragment fragment, String rationale, int requestCode, String... perms) {
        for (String perm : perms) {
            if (fragment.shouldShowRequestPermissionRationale(perm)) {
                Toast.makeText(fragment.requireContext(), rationale, Toast.LENGTH_LONG).show();
                break;
            }
        }
        fragment.requestPermissions(perms, requestCode);
    }

    public void setRequestPermission(Object host, int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(host, requestCode, permissions, grantResults);
    }

    /**
     * Tells the host, when it implements DOPermissionsCallbacks, which permissions were granted and
     * which denied.
     */
    public void onRequestPermissionsResult(Object host, int requestCode, String[] permissions, int[] grantResults) {
        if (!(host instanceof DOPermissionsCallbacks)) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        DOPermissionsCallbacks callbacks = (DOPermissionsCallbacks) host;
        if (!granted.isEmpty()) {
            callbacks.onPermissionsGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    public interface DOPermissionsCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }
}
