/*
 * Gathers small app-wide helpers. They cover error-level logging under one tag, toasts posted
 * through the application's handler, and dp and sp conversion. They also launch intents, check
 * installed packages, rename and copy files, copy streams to files and check connectivity. Most
 * failures are caught and logged, then turned into false results or optional toasts rather than
 * thrown.
 */
package app.project.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import app.project.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class SysUtils {

    public static final String APP_NAME = "TimeOutWalks";

    /**
     * Params are joined with no separator, and null params become the text "null" through
     * String.valueOf.
     */
    public static void logf(Object... params) {
        StringBuilder sb = new StringBuilder();
        for (Object param: params) {
            sb.append(String.valueOf(param));
        }
        log(sb.toString());
    }

    /**
     * Every log call uses the error level regardless of severity.
     */
    public static void log(String message) {
        Log.e(APP_NAME, message);
    }

    public static void log(Throwable tr) {
        Log.e(APP_NAME, "Exception: " + tr, tr);
    }

    public static void log(String message, Throwable tr) {
        Log.e(APP_NAME, message, tr);
    }

    public static void showToast(final String message) {
        try {
            // Posting through App.self.handler lets callers on any thread ask for a toast, which
            // is shown on the handler's thread. Every Throwable, including one from a null
            // App.self, is swallowed, so a failed toast is silent.
            App.self.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(App.self, message, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public static void showToast(final int resourceId) {
        try {
            App.self.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(App.self, resourceId, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The float result is truncated; for example, 1 dp at density 1.5 gives 1.5 and returns 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static boolean openExternalIntent(Context context, Intent intent) {
        boolean success;
        try {
            // addFlags changes the caller's own intent. Any failure, such as no matching activity,
            // is logged, shown as a toast and returned as false.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
            success = true;
        } catch (Exception ex) {
            SysUtils.log(ex);
            SysUtils.showToast("Could not start external intent.");
            success = false;
        }
        return success;
    }

    public static boolean isPackageExists(Context context, String targetPackage) {
        boolean r;
        try {
            // Any exception, such as the package not being found, is read as not installed.
            context.getPackageManager().getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
            r = true;
        } catch (Exception e) {
            r = false;
        }
        return r;
    }

    /**
     * Keeps the previous fileName as fileName.old while tmpName is moved in. On success the backup
     * is deleted; on failure it stays at fileName.old and false is returned.
     */
    public static boolean safeRename(String tmpName, String fileName) {
        // Backup
        boolean success;
        String oldName = fileName + ".old";
        if (new File(fileName).exists()) {
            if (new File(oldName).exists()) {
                new File(oldName).delete();
            }
            new File(fileName).renameTo(new File(oldName));
        }
        // Move
        success = new File(tmpName).renameTo(new File(fileName));
        // Remove backup
        if (success) {
            if (new File(oldName).exists()) {
                new File(oldName).delete();
            }
        }
        return success;
    }

    public static boolean copyFile(String srcFileName, String destFileName) {
        return copyFile(srcFileName, destFileName, 0);
    }

    /**
     * A resource id of 0 means no toast on failure. Both streams are closed by try-with-resources,
     * and the whole source size is handed to transferTo in one call.
     */
    public static boolean copyFile(String srcFileName, String destFileName, int errorMessageResId) {
        boolean success = true;
        try (FileInputStream inStream = new FileInputStream(srcFileName);
             FileOutputStream outStream = new FileOutputStream(destFileName)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (Exception ex) {
            SysUtils.log(ex);
            success = false;
        }
        if (!success && errorMessageResId != 0) {
            SysUtils.showToast(errorMessageResId);
        }
        return success;
    }

    public static boolean copyStream(InputStream inStream, String destFileName) {
        return copyStream(inStream, destFileName, 0);
    }

    /**
     * The input stream is read in 1024-byte chunks but is not closed here, so the caller owns it;
     * only the output file is closed.
     */
    public static boolean copyStream(InputStream inStream, String destFileName, int errorMessageResId) {
        boolean result = true;
        try (FileOutputStream outStream = new FileOutputStream(destFileName)) {
            byte buf[] = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, len);
            }
        } catch (Exception ex) {
            log(ex);
            result = false;
        }
        if (!result && errorMessageResId != 0) {
            showToast(errorMessageResId);
        }
        return result;
    }

    /**
     * Returns true as soon as any network reports CONNECTED, and false when the service or the
     * network list is null.
     */
    public static boolean isNetworkConnected() {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) App.self.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfoList = connectivityManager.getAllNetworkInfo();
            if (networkInfoList != null) {
                for (NetworkInfo networkInfo : networkInfoList) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                        break;
                    }
                }
            }
        }
        return connected;
    }

}
