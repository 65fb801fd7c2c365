/*
 * Downloads scripts, texture packs and world maps over HTTP with AsyncHttpClient, showing progress
 * in a ProgressDialog the caller supplies. Scripts and texture packs arrive as a temporary file.
 * That file is copied under the given name into games/mods on external storage and then handed to
 * an external launcher's import activity through an explicit intent. For these two, the listener
 * hears only of failures. Maps arrive in memory and are unzipped into the worlds folder, which
 * reports both outcomes to the listener. Package checks prefer the paid launcher edition over the
 * free one, and the import API counts as present only when the installed version code is at least
 * 47.
 */
package com.example.mod_robots;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

import theendmod.minecraft.mcpe.R;

public class ModDownloader {

    /**
     * Package and activity class names of the paid and free launcher editions; run, the install
     * methods and the version checks address these by explicit component or package.
     */
    public static final String cls = "net.zhuoweizhang.mcpelauncher.pro.LauncherProActivity";
    public static final String cls_free = "net.zhuoweizhang.mcpelauncher.LauncherAppActivity";
    public static final String pkg = "net.zhuoweizhang.mcpelauncher.pro";
    public static final String pkg_api = "net.zhuoweizhang.mcpelauncher.api";
    public static final String pkg_free = "net.zhuoweizhang.mcpelauncher";
    private Context mContext;
    /**
     * Root folder for unpackZip, ending in a separator; _dirChecker resolves names against it, so
     * it must be set before that method is called.
     */
    String _location;
    /**
     * Content types the BinaryHttpResponseHandler in downloadMap accepts; a response with any
     * other type goes to its onFailure instead of onSuccess.
     */
    String allowedContentTypes[] = new String[]{
            "application/octet-stream", "application/zip", "text/html; charset=ISO-8859-1", "image/png", "image/jpeg",
            "image/bmp", "application/pdf",
            "text/html; charset=UTF-8", "image/png;charset=UTF-8"
    };

    /**
     * The install methods cast this context to MyActivity, so it must be one for them to work.
     */
    public ModDownloader(Context context) {
        mContext = context;
    }

    /**
     * Returns at once; the handler callbacks run later, and the library stores the body in a
     * temporary file before onSuccess copies it.
     */
    public void downloadJs(final String name, String url, final ProgressDialog progress, final LoadingListener listener) {
        // The dialog cannot be cancelled by the user; it is hidden only in onFinish.
        progress.setCancelable(false);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new FileAsyncHttpResponseHandler(mContext) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                // If mkdirs fails, createNewFile or copy throws IOException below, which is
                // reported through listener.onFailure.
                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/mods/");
                if (!path.exists()) {
                    path.mkdirs();
                }
                // An existing file with this name is overwritten by copy.
                File modFile = new File(path, name + ".js");
                try {
                    if (!modFile.exists()) {
                        modFile.createNewFile();
                    }
                    copy(file, modFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The temporary download is deleted on both the failure and the success path.
                    file.delete();
                    listener.onFailure();
                    return;
                }
                file.delete();
                // Does nothing when the launcher API is unavailable, and no listener method is
                // called either way.
                installScript(modFile);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                listener.onFailure();
                Log.e("onfailuremod", throwable.toString());
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // Worked example: 512 of 2048 bytes gives 0.25 * 100 = 25. A totalSize of 0 gives
                // Infinity, or NaN when bytesWritten is also 0, which the int cast turns into
                // Integer.MAX_VALUE or 0.
                int progresspercent = (int) (((double) bytesWritten / (double) totalSize) * 100);
                progress.setProgress(progresspercent);
                Log.e("progress = ", bytesWritten + " / " + totalSize + " , " + progresspercent + " %");
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onStart() {
                // All three download kinds use the map download title.
                progress.setTitle(progress.getContext().getString(R.string.progress_dialog_map_download_title));
                progress.show();
                super.onStart();

            }

            @Override
            public void onFinish() {
                // hide keeps the dialog attached, so the caller can show the same dialog again
                // later.
                progress.hide();
                super.onFinish();
            }
        });
    }

    /**
     * Same flow as downloadJs, but it saves a .zip file and hands it to installTexturepack.
     */
    public void downloadTextures(final String name, String url, final ProgressDialog progress, final LoadingListener listener) {
        progress.setCancelable(false);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new FileAsyncHttpResponseHandler(mContext) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/mods/");
                if (!path.exists()) {
                    path.mkdirs();
                }
                File modFile = new File(path, name + ".zip");
                try {
                    if (!modFile.exists()) {
                        modFile.createNewFile();
                    }
                    copy(file, modFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                    listener.onFailure();
                    return;
                }
                file.delete();
                installTexturepack(modFile);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                listener.onFailure();
                Log.e("onfailure teture", throwable.toString());
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progresspercent = (int) (((double) bytesWritten / (double) totalSize) * 100);
                progress.setProgress(progresspercent);
                Log.e("progress = ", bytesWritten + " / " + totalSize + " , " + progresspercent + " %");
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onStart() {
                progress.setTitle(progress.getContext().getString(R.string.progress_dialog_map_download_title));
                progress.show();
                super.onStart();

            }

            @Override
            public void onFinish() {
                progress.hide();
                super.onFinish();
            }
        });
    }

    /**
     * The whole archive is held in memory as one byte array, and the entry names inside it decide
     * the world folder names.
     */
    public void downloadMap(String url, final ProgressDialog progress, final LoadingListener listener) {
        progress.setCancelable(false);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                // The boolean result is ignored, because unpackZip reports to the listener itself.
                unpackZip(binaryData, Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftWorlds/", listener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                listener.onFailure();
                Log.e("onfailure", error.toString());
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int progresspercent = (int) (((double) bytesWritten / (double) totalSize) * 100);
                progress.setProgress(progresspercent);
                Log.e("progress = ", bytesWritten + " / " + totalSize + " , " + progresspercent + " %");
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onStart() {
                progress.setTitle(progress.getContext().getString(R.string.progress_dialog_map_download_title));
                progress.show();
                super.onStart();

            }

            @Override
            public void onFinish() {
                progress.hide();
                super.onFinish();
            }
        });
    }

    /**
     * Returns true and calls loadingFinished only when every entry was read without IOException;
     * otherwise it calls onFailure and returns false. Any other exception escapes without a
     * listener call.
     */
    private boolean unpackZip(byte[] zippedBytes, String pathToUnzip, LoadingListener loadingListener) {
        boolean result = false;

        _location = pathToUnzip;
        // Creates the root folder itself, since entries are written relative to it.
        _dirChecker("");
        // Declared outside the try block so the catch can close a file that was left half written.
        FileOutputStream fout = null;

        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zippedBytes))) {
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                // skip entries that would end up outside the target folder
                String target = new File(_location + ze.getName()).getCanonicalPath();
                // Worked example: with _location "/sdcard/games/x/", entry "../evil" resolves to
                // "/sdcard/games/evil" and is skipped. The appended separator keeps a sibling such
                // as "/sdcard/games/xy" from matching. An entry naming the root itself also fails
                // the check, which is harmless because the root already exists.
                if (!target.startsWith(new File(_location).getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                // Each chunk passes through baos and is reset after writing, so fout receives
                // exactly count bytes per read.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count;
                byte[] buffer = new byte[1024];

                if (!ze.isDirectory()) {
                    // A file entry may come before, or without, its directory entry.
                    new File(target).getParentFile().mkdirs();
                    // Opens the same path the check resolved, without canonical form; an existing
                    // file is truncated.
                    fout = new FileOutputStream(_location + ze.getName());
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                        byte[] bytes = baos.toByteArray();
                        fout.write(bytes);
                        baos.reset();
                    }
                    fout.close();
                } else {
                    // Directory entries are created relative to _location.
                    _dirChecker(ze.getName());
                }
                zis.closeEntry();
            }
            // Closed here before loadingFinished runs; the later close by try-with-resources then
            // has no effect.
            zis.close();
            loadingListener.loadingFinished();
            result = true;
        } catch (IOException e) {
            // Files extracted before the error stay on disk.
            loadingListener.onFailure();
            e.printStackTrace();
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Creates _location + dir only when it is not already a directory; if a regular file holds
     * that name, mkdirs fails and its result is ignored.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Overwrites dst; both streams are closed, also when an exception occurs.
     */
    public void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // The loop stops at end of stream (-1), and writing only len bytes keeps a short final
            // chunk free of stale bytes from the previous read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Runs only when isAPIAvailable is true, and silently does nothing otherwise. It sends the
     * file URI to the import activity of whichever edition isPro selects.
     */
    public void installScript(File file) {

        if (isAPIAvailable()) {
            try {
                Intent intent = new Intent("net.zhuoweizhang.mcpelauncher.action.IMPORT_SCRIPT");
                intent.setData(Uri.fromFile(file));
                intent.setClassName(isPro() ? pkg : pkg_free,
                        "net.zhuoweizhang.mcpelauncher.api.ImportScriptActivity");
                ((MyActivity) mContext).startActivityForResult(intent, 9999);
            } catch (ActivityNotFoundException e) {
                // Only a missing target activity produces this toast.
                Toast.makeText(mContext, R.string.blocklauncher_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same as installScript, but with ACTION_VIEW, the texture pack import activity and request
     * code 9998.
     */
    public void installTexturepack(File file) {
        if (isAPIAvailable())
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.fromFile(file));
                intent.setClassName(isPro() ? pkg : pkg_free,
                        "net.zhuoweizhang.mcpelauncher.api.ImportTexturepackActivity");
                ((MyActivity) mContext).startActivityForResult(intent, 9998);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, R.string.blocklauncher_failed, Toast.LENGTH_LONG).show();
            }
    }

    public boolean isAPIAvailable() {
        if (!isInstalled()) return false;
        int ver = getVersion();
        // getVersion returns -1 only when nothing is found, so ver >= 47 alone decides; for
        // example, version 46 gives false.
        return (ver != -1 && ver >= 47);
    }

    /**
     * True if either edition is installed; the paid package is checked first.
     */
    public boolean isInstalled() {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(pkg, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // now check the free version
            try {
                pm.getPackageInfo(pkg_free, 0);
                app_installed = true;
            } catch (PackageManager.NameNotFoundException e2) {
                app_installed = false;
            }
        }
        return app_installed;
    }

    /**
     * getPackageInfo either returns info or throws, so the method is true exactly when the paid
     * package is installed.
     */
    public boolean isPro() {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = packageManager.getPackageInfo(pkg, 0);
            return (pi != null);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean run() {
        if (!isInstalled()) return false;
        if (isPro()) {
            // When the paid edition is installed but its launch throws, this falls back to the
            // free edition, which succeeds only if that edition is installed too.
            return runPro() || runFree();
        } else {
            return runFree();
        }
    }

    protected boolean runPro() {
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required when starting an activity from a context that is not an Activity.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            in.setComponent(new ComponentName(pkg, cls));
            mContext.startActivity(in);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean runFree() {
        Intent in = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            in.setComponent(new ComponentName(pkg_free, cls_free));
            mContext.startActivity(in);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns -1 when neither edition is installed; otherwise it returns the paid edition's
     * version code if that edition is present, else the free one's.
     */
    public int getVersion() {
        int ver = -1;
        if (!isInstalled()) return ver;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(isPro() ? pkg : pkg_free, 0);
            ver = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }
}
