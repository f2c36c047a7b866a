/*
 * Offers an app update through a dialog and, once the user accepts, downloads the package from a
 * given URL into this app's files folder on a background thread. The download thread sends codes
 * to a Handler: 1 updates the progress bar, 2 starts installation, and 3 reports failure. Before
 * the install screen opens, the downloaded archive's signatures must equal those of the installed
 * app, otherwise the file is deleted. The call order is checkUpdateInfo, then the download button,
 * then the progress dialog, which starts the thread.
 */
package com.alibaba.easytest.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * 自动更新类
 */

public class UpdateChecker {
    /**
     * In this app's own files folder, where no other app can replace the APK before the installer
     * reads it.
     */
    private final String apkDir, apkPath;

    private Context context;
    /**
     * Written by the download thread and read when the Handler processes message 1.
     */
    private int downloadedPercent;
    private Dialog updateDialog, progressDialog;
    private Thread downloadThread;
    private String downloadUrl;
    private String updateMessage = "有最新的软件包哦，亲快下载吧~";
    /**
     * The cancel button sets this, and the loop checks it only after writing each chunk, so at
     * most one more buffer is written after a cancel.
     */
    private boolean downloadCancelled = false;
    private ProgressBar progressBar;

    public UpdateChecker(Context context) {
        this.context = context;
        // apkDir ends with a slash, so apkPath is the files folder followed by perf.apk.
        this.apkDir = context.getFilesDir().getAbsolutePath() + "/";
        this.apkPath = apkDir + "perf.apk";
    }

    /**
     * Both fields are replaced on each call before the dialog is built, so the dialog shows the
     * newest message and the download uses the newest URL.
     */
    public void checkUpdateInfo(String downloadUrl, String updateMessage) {
        this.downloadUrl = downloadUrl;
        this.updateMessage = updateMessage;
        showUpdateDialog();
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新");
        builder.setMessage(updateMessage);
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The progress dialog and the download start only when StorageUtil reports an SD
                // card and a free size above 10; otherwise the user sees the nosdcard toast.
                if (StorageUtil.ExistSDCard() && StorageUtil.getSDFreeSize()>10){
                    showProgressDialog();
                }else {
                    Toast.makeText(context, context.getString(R.string.nosdcard), Toast.LENGTH_LONG).show();
                }
            }
        });
        updateDialog = builder.create();
        updateDialog.show();
    }

    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新");

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        builder.setView(v);
        // Clears any earlier cancel so a new download is not stopped at once.
        downloadCancelled = false;
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadCancelled = true;
            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        startDownload();
    }

    private void startDownload() {
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    /**
     * Runs on downloadThread, not the UI thread, so it changes the UI only by sending messages to
     * progressHandler.
     */
    private Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection)
                        url.openConnection();
                conn.connect();

                // getContentLength is the length the server reports and is the divisor for the
                // progress percentage.
                int filesize = conn.getContentLength();
                is = conn.getInputStream();

                File dir = new File(apkDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(apkPath);
                fos = new FileOutputStream(file);
                // the installer may read it, but only this app writes it
                file.setReadable(true, false);

                int count = 0;
                byte buf[] = new byte[1024];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // For example, 512000 bytes read out of 2048000 gives 0.25 times 100, so 25.
                    downloadedPercent = (int) (((float) count / filesize) * 100);
                    progressHandler.sendEmptyMessage(1);
                    // A read of zero or less ends the stream, and message 2 starts installation of
                    // what was written.
                    if (numread <= 0) {
                        progressHandler.sendEmptyMessage(2);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!downloadCancelled);

                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                progressHandler.sendEmptyMessage(3);
            } catch (IOException e) {
                e.printStackTrace();
                progressHandler.sendEmptyMessage(3);
            } finally {
                // These close calls also run after an exception, when the direct close calls above
                // were skipped.
                closeQuietly(fos);
                closeQuietly(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built with no Looper argument, so it handles messages on the thread that built this
     * UpdateChecker, which is where the progress bar and dialogs can be touched.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(downloadedPercent);
                    break;
                case 2:
                    installApk();
                    break;
                case 3:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private void installApk() {
        File file = new File(apkPath);
        if (file.exists()) {
            // A package whose signatures differ from the running app is deleted and no install
            // screen opens.
            if (!hasSameSignatures(file)) {
                file.delete();
                return;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    private boolean hasSameSignatures(File file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element and in order, so
            // a different signer or a different number of signatures fails the check.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
