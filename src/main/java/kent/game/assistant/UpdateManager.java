/*
 * Checks an online JSON manifest for a newer app build and, per manufacturer, a newer firmware
 * image, then takes the user through dialogs to download and apply them. checkUpdate chooses the
 * manifest URL from the installed version name, then fetches and parses it on a worker thread.
 * Results go back as message codes to mHandler, so dialogs and progress updates run on the
 * handler's thread. Both download paths reset mCancel, show a progress dialog, store a
 * DownloadConfig holding the URL, file name and finish callback, and start the shared
 * downloadRunnable. State passes between steps through fields, so checkUpdate has to run first: it
 * sets mContext and mUpdateJson, which the dialogs, setupUpdateData and install read later.
 */
package kent.game.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.float_window.PermissionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级工具类
 */
public class UpdateManager {
    /**
     * Message codes that worker threads send to mHandler; UpdateHandler.handleMessage maps each
     * code to the UI step it runs.
     */
    private final int MSG_SHOW_UPDATE_DIALOG = 1;
    private final int MSG_UPDATE_DOWNLOAD_PROGRESS = 2;
    private final int MSG_INSTALL = 3;
    private final int MSG_SHOW_NETWORK_DIALOG = 4;
    private final int MSG_SHOW_UPGRADE_FIRMWARE_DIALOG = 5;
    private final int MSG_SHOW_JSON_ERROR_DIALOG = 6;

    /**
     * Filled from the manifest on checkUpdate's worker thread: mVersionName is shown in the update
     * dialog and mURL is the app download source. mJsonUrl is picked from the installed version
     * name.
     */
    private String mVersionName;//用于保存JSON解析的字符串
    private String mManufacturer;
    private String mURL;
    private String mJsonUrl;

    /**
     * setupUpdateData reads the firmware name, URL and code from manufacturer-suffixed keys;
     * mLocalFirmwareVerCode is only set through setLocalFirmwareVersion.
     */
    private String mFirmwareVerName;
    private String mFirmwareURL;
    private int mFirmwareVerCode;
    private int mLocalFirmwareVerCode;
    /**
     * Percentage written by the download thread and read by UpdateHandler when
     * MSG_UPDATE_DOWNLOAD_PROGRESS arrives.
     */
    private int mProgress;
    /**
     * Volatile so a cancel on the UI thread is seen by the download loop, which tests it after
     * each chunk it writes.
     */
    private volatile boolean mCancel = false;

    private DownloadConfig mDownloadConfig;
    private ContentLoadingProgressBar mProgressBar;
    private Context mContext;
    private static UpdateManager mUpdateManager;
    private OnUpdateListener mListener;
    private boolean mOnlyNotifyToListener;
    private JSONObject mUpdateJson;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the manager, so posted
     * messages run on that thread.
     */
    private Handler mHandler = new UpdateHandler();
    private SharedPreferences mSharePreferences;
    private Dialog downloadDialog;

    /**
     * Records which download a failed file-permission check interrupted, so
     * onFileRequestPermissionsCallBack can resume the same one.
     */
    private boolean mFirmwareDownloadMode;

    public UpdateManager() {
        //不需要任何处理
    }

    @Nullable
    public String getManufacturer() {
        return mManufacturer;
    }

    /**
     * Creates the shared instance on first call. checkUpdate's worker thread calls getServerJson
     * on this static field rather than on this.
     */
    public static UpdateManager getInstance() {
        if (mUpdateManager == null) {
            mUpdateManager = new UpdateManager();
        }
        return mUpdateManager;
    }

    /**
     * Replaces the shared instance with a fresh one, so the listener, context and parsed manifest
     * of the previous instance are no longer reachable through getInstance.
     */
    static UpdateManager initNewInstance() {
        mUpdateManager = new UpdateManager();
        return mUpdateManager;
    }

    public int getServerFirmwareVersion() {
        return mFirmwareVerCode;
    }

    public int getLocalFirmwareVersion() {
        return mLocalFirmwareVerCode;
    }

    /**
     * mManufacturer is set first because setupUpdateData builds its keys from it; the firmware
     * fields are then re-read from the cached manifest.
     */
    public void setLocalFirmwareVersion(int newVersion, @Nullable String manufacturer) {
        mManufacturer = manufacturer;
        setupUpdateData();
        mLocalFirmwareVerCode = newVersion;
    }

    /**
     * Returns 0 when the lookup fails, so any server versionCode above 0 then counts as newer.
     * Reads mContext, which checkUpdate sets.
     */
    public int getLocalVersion() {
        int localVersionCode = 0;
        try {
            localVersionCode = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localVersionCode;
    }

    /**
     * Returns null if the package lookup throws.
     */
    public String getLocalVersionName(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Blocking HTTP GET that joins the response lines with no separators. On any exception it
     * posts the network dialog and returns null, and checkUpdate's thread stops there.
     */
    public String getServerJson() {
        String jsonString = null;
        try {
            URL url = new URL(mJsonUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-type", "text/html");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("contentType", "utf-8");
            // Connect timeout of 15 seconds.
            conn.setConnectTimeout(15000);
            InputStream inStream = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "utf-8"));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            jsonString = sb.toString();
            inStream.close();
            conn.disconnect();
        } catch (Exception e) {
            mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DIALOG);
        }
        return jsonString;
    }

    /**
     * Key names carry the manufacturer as a suffix; for manufacturer "acme" it reads
     * "firmwareVerName_acme", "firmwareUrl_acme" and "firmwareVerCode_acme". If a key is missing,
     * the JSONException is logged, fields set before it keep their new values and later ones keep
     * their old values.
     */
    private void setupUpdateData() {
        try {
            if (mManufacturer != null) {
                mFirmwareVerName = mUpdateJson.getString("firmwareVerName_" + mManufacturer);
                mFirmwareURL = mUpdateJson.getString("firmwareUrl_" + mManufacturer);
                mFirmwareVerCode = Integer.parseInt(mUpdateJson.getString("firmwareVerCode_" + mManufacturer));
            } else {
                Log.d("UpdateManager", "mManufacturer未被赋值");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With onlyNotifyToListener true, an up-to-date result calls the listener instead of the
     * activity-specific follow-up.
     */
    public void setOnUpdatedListener(boolean onlyNotifyToListener, OnUpdateListener listener) {
        this.mOnlyNotifyToListener = onlyNotifyToListener;
        this.mListener = listener;
    }

    public void unRegisterOnUpdatedListener() {
        mOnlyNotifyToListener = false;
        mListener = null;
    }

    /**
     * Entry point of the flow. It stores the context, preferences and manufacturer for later
     * steps, then starts the check on a background thread.
     */
    public void checkUpdate(final Context context, @Nullable final String manufacturer) {
        mContext = context;
        mSharePreferences = mContext.getSharedPreferences(context.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);
        mManufacturer = manufacturer;

        // The tests go from most to least specific: "beta_self" before "beta", and "alpha3" and
        // "alpha2" before "alpha", because a name containing "alpha3" also contains "alpha". For
        // example, "2.1-alpha3" selects update_url_alpha3.
        if (getLocalVersionName(mContext).contains("beta_self")) {
            mJsonUrl = mContext.getResources().getString(R.string.update_url_beta_self);
        } else if (getLocalVersionName(mContext).contains("beta")) {
            mJsonUrl = mContext.getResources().getString(R.string.update_url_beta);
        } else if (getLocalVersionName(mContext).contains("alpha3")) {
            mJsonUrl = mContext.getResources().getString(R.string.update_url_alpha3);
        } else if (getLocalVersionName(mContext).contains("alpha2")) {
            mJsonUrl = mContext.getResources().getString(R.string.update_url_alpha2);
        } else if (getLocalVersionName(mContext).contains("alpha")) {
            mJsonUrl = mContext.getResources().getString(R.string.update_url_alpha);
        } else {
            mJsonUrl = mContext.getResources().getString(R.string.update_url);
        }

        // Network and parsing run here. UI steps are posted to mHandler as codes, but the listener
        // and checkConnected are called directly on this thread.
        Thread check = new Thread() {
            @Override
            public void run() {
                String jsonString = mUpdateManager.getServerJson();
                if (jsonString == null) {
                    return;
                }
                try {
                    mUpdateJson = new JSONObject(jsonString);
                    mVersionName = mUpdateJson.getString("versionName");
                    mURL = mUpdateJson.getString("url");

                    // The manifest holds versionCode as a string, so it is parsed to an int.
                    int serverVersionCode = Integer.parseInt(mUpdateJson.getString("versionCode"));

                    // Only a strictly newer server build shows the app dialog. Firmware data is
                    // loaded only in the else branch, so firmware is offered only once the app is
                    // current.
                    if (getLocalVersion() < serverVersionCode)//获得版本代码并比较。
                        mHandler.sendEmptyMessage(MSG_SHOW_UPDATE_DIALOG);//发送更新
                    else {
                        setupUpdateData();
                        if (mOnlyNotifyToListener) {
                            if (mListener != null) {
                                mListener.onUpdated();
                            }
                        } else {
                            if (mContext instanceof WelcomeActivity) {
                                ((WelcomeActivity) mContext).checkConnected();
                            } else if (mContext instanceof UpdateFirmwareActivity) {
                                // The firmware dialog is posted only when a manufacturer is known,
                                // because setupUpdateData skips the firmware fields without one.
                                if (mManufacturer != null)
                                    mHandler.sendEmptyMessage(MSG_SHOW_UPGRADE_FIRMWARE_DIALOG);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed manifest or a missing app key leads to the JSON error dialog,
                    // whose OK button finishes the activity.
                    mHandler.sendEmptyMessage(MSG_SHOW_JSON_ERROR_DIALOG);
                }
            }
        };

        check.start();
    }

    /**
     * Called after a file-permission result; resumes the download whose button was blocked,
     * choosing it by mFirmwareDownloadMode.
     */
    public void onFileRequestPermissionsCallBack() {
        if (mFirmwareDownloadMode)
            showDownloadFirmWareDialog();
        else
            showDownloadDialog();
    }

    private void showUpdateDialog() {
        ActionController.getInstance().removeErrorTips();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.string_version_update);
        builder.setMessage(mContext.getString(R.string.string_current_version) + getLocalVersionName(mContext) + "\n"
                + mContext.getString(R.string.string_latest_version) + mVersionName);
        builder.setPositiveButton(R.string.string_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When appFile returns false the dialog stays open, and the flag marks app mode so
                // the permission callback resumes showDownloadDialog.
                if (PermissionManager.getInstance().appFile(mContext)) {
                    showDownloadDialog();
                    dialog.dismiss();
                } else {
                    mFirmwareDownloadMode = false;
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining on the welcome screen continues to its connection check; on the
                // firmware screen it closes the activity.
                if (mContext instanceof WelcomeActivity) {
                    ((WelcomeActivity) mContext).checkConnected();
                } else if (mContext instanceof UpdateFirmwareActivity) {
                    ((UpdateFirmwareActivity) mContext).finish();
                }
            }
        });
        builder.show();
    }

    void updateFirmware() {
        showUpdateFirmwareDialog();
    }

    /**
     * The message is the firmware version name; concatenating with "" shows "null" when no name
     * was loaded.
     */
    private void showUpdateFirmwareDialog() {
        ActionController.getInstance().removeErrorTips();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.string_firmware_version_update);
        builder.setMessage(mFirmwareVerName + "");
        builder.setPositiveButton(R.string.string_download_and_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (PermissionManager.getInstance().appFile(mContext)) {
                    showDownloadFirmWareDialog();
                    dialog.dismiss();
                } else {
                    mFirmwareDownloadMode = true;
                }
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining firmware on the welcome screen stops the service through
                // ActionController instead of continuing.
                if (mContext instanceof WelcomeActivity) {
                    ActionController.getInstance().stopService(mContext);
                } else if (mContext instanceof UpdateFirmwareActivity) {
                    ((UpdateFirmwareActivity) mContext).finish();
                }
            }
        });
        builder.show();
    }

    /**
     * App download. mCancel is cleared before the thread starts so an earlier cancel does not end
     * this download.
     */
    public void showDownloadDialog() {
        ActionController.getInstance().removeErrorTips();
        mCancel = false;//初始化
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.string_updating);
        // Not cancelable, so only the cancel button ends it, and that button is what sets mCancel.
        builder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.download_prgress, null);
        mProgressBar = v.findViewById(R.id.progressBar_download);
        builder.setView(v);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mCancel = true;

                if (mContext instanceof WelcomeActivity) {
                    ((WelcomeActivity) mContext).checkConnected();
                } else if (mContext instanceof UpdateFirmwareActivity) {
                    ((UpdateFirmwareActivity) mContext).finish();
                }
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();


        // The APK is saved under a file name equal to the installed version name, and install()
        // rebuilds the same path. The callback runs on the download thread, so it posts
        // MSG_INSTALL instead of installing directly.
        mDownloadConfig = new DownloadConfig(mURL, getLocalVersionName(mContext)) {
            @Override
            public void onDownloadFinish() {
                mHandler.sendEmptyMessage(MSG_INSTALL);
            }
        };

        download();
    }

    public void showDownloadFirmWareDialog() {
        ActionController.getInstance().removeErrorTips();

        mCancel = false;//初始化
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.string_downloading_firmware);
        builder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.download_prgress, null);
        mProgressBar = v.findViewById(R.id.progressBar_download);
        builder.setView(v);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mCancel = true;

                if (mContext instanceof WelcomeActivity) {
                    ActionController.getInstance().stopService(mContext);
                } else if (mContext instanceof UpdateFirmwareActivity) {
                    ((UpdateFirmwareActivity) mContext).finish();
                }
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();


        // The firmware is saved as update.bin in the same directory. This callback runs its
        // dismiss and firmware calls directly on the download thread.
        mDownloadConfig = new DownloadConfig(mFirmwareURL, "update.bin") {
            @Override
            public void onDownloadFinish() {
                downloadDialog.dismiss();
                WelcomeActivity.setProgressDecr(mContext, mContext.getString(R.string.string_preparing_firmware_upgrade));

                if (mContext instanceof WelcomeActivity) {
                    ActionController.getInstance().updateFirmware();
                } else if (mContext instanceof UpdateFirmwareActivity) {
                    ((UpdateFirmwareActivity) mContext).updateFirmware();
                }

            }
        };

        download();
    }

    /**
     * Reached from any getServerJson failure; OK finishes the activity, casting mContext to
     * Activity.
     */
    private void showNetworkDialog() {
        ActionController.getInstance().removeErrorTips();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.string_network_unavailable);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) mContext).finish();
            }
        });
        builder.create().show();
    }

    private void showJsonErrorDialog() {
        ActionController.getInstance().removeErrorTips();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.string_json_error);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) mContext).finish();
            }
        });
        builder.create().show();
    }

    /**
     * Describes one download: the source URL, the file name inside updateFile, and the callback
     * downloadRunnable invokes at end of stream. As an inner class, its anonymous subclasses can
     * reach the manager's fields.
     */
    public abstract class DownloadConfig {
        private String mUrl;
        private String mFileName;

        DownloadConfig(String url, String fileName) {
            this.mUrl = url;
            this.mFileName = fileName;
        }

        String getUrl() {
            return mUrl;
        }

        String getFileName() {
            return mFileName;
        }

        public abstract void onDownloadFinish();
    }

    /**
     * Each call starts a new thread running the same runnable, which reads whatever
     * mDownloadConfig holds at that moment.
     */
    private void download() {
        new Thread(downloadRunnable).start();
    }

    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Downloads only when external storage reports mounted. Otherwise the error dialog is
            // built here and shown through mHandler.post on the handler's thread.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.string_error);
                builder.setMessage(R.string.string_no_storage_device);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            } else {
                try {
                    URL url = new URL(mDownloadConfig.getUrl());

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Content length is -1 when the server does not send it; the progress step
                    // below treats that as 0 percent.
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    // The directory sits under the app's files directory and is created with a
                    // single-level mkdir when missing.
                    File updateDir = new File(mContext.getFilesDir().getAbsolutePath() + "/updateFile/");
                    if (!updateDir.exists()) {
                        updateDir.mkdir();
                    }
                    FileOutputStream fos = new FileOutputStream(new File(updateDir, mDownloadConfig.getFileName()));

                    int count = 0;
                    byte[] buf = new byte[1024];

                    // Each pass reads up to 1024 bytes, adds them to count and posts progress.
                    // With length 2048, the first full read gives 50. The end-of-stream read
                    // returns -1, Math.max leaves count at 2048 and progress at 100, then
                    // onDownloadFinish runs and the loop breaks. A cancel leaves the loop after
                    // the current write, without the callback, and the file stays partly written.
                    do {
                        int numRead = is.read(buf);
                        count += Math.max(numRead, 0);
                        // Dividing as float before scaling keeps the fraction; integer division
                        // would give 0 until the download completes.
                        mProgress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                        //更新
                        mHandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_PROGRESS);
                        if (numRead <= 0) {//下载完毕
                            mDownloadConfig.onDownloadFinish();//通知目前已经下载完成

                            break;
                        }
                        fos.write(buf, 0, numRead);
                    } while (!mCancel);//点击取消就停止下载.

                    // Reached after both completion and cancel; an IOException skips these closes.
                    fos.close();
                    is.close();
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Rebuilds the APK path from the version name and returns quietly if the file is missing.
     */
    private void install() {
        File apkFile = new File(mContext.getFilesDir().getAbsolutePath() + "/updateFile/" +
                getLocalVersionName(mContext));

        if (!apkFile.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N, file URIs passed to another app throw FileUriExposedException, so a
        // FileProvider content URI with a read grant is used; the authority comes from the
        // fileprovider string resource. Older versions pass the file URI directly with NEW_TASK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//授权令牌
            Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getResources().getString(R.string.fileprovider), apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        mContext.startActivity(intent);
        // After the installer is launched, the progress dialog is dismissed and the activity
        // finishes.
        downloadDialog.dismiss();
        ((Activity) mContext).finish();
    }

    /**
     * Runs on the handler's looper. The progress case uses mProgressBar, which both download
     * dialogs set before their download starts.
     */
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_UPDATE_DIALOG:
                    showUpdateDialog();
                    break;
                case MSG_UPDATE_DOWNLOAD_PROGRESS:
                    mProgressBar.setProgress(mProgress);
                    break;
                case MSG_INSTALL:
                    install();
                    break;
                case MSG_SHOW_NETWORK_DIALOG:
                    showNetworkDialog();
                    break;
                case MSG_SHOW_UPGRADE_FIRMWARE_DIALOG:
                    showUpdateFirmwareDialog();
                    break;
                case MSG_SHOW_JSON_ERROR_DIALOG:
                    showJsonErrorDialog();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Called when an up-to-date check finishes in listener mode.
     */
    public interface OnUpdateListener {
        void onUpdated();
    }
}
