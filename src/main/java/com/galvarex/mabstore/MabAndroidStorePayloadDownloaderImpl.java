/*
 * Downloads a zip payload over HTTP into a partial_downloads folder, checks its MD5 against an
 * expected hex string, and unzips it into an install directory, reporting each stage to native
 * code. DownloadPayload stores the request in fields and starts an AsyncTask from the UI thread.
 * The task's doInBackground reads those fields, streams the file to disk while feeding a digest,
 * then calls CheckPayloadIntegrity and ExtractPayload in turn. Every report goes through a post
 * helper that hands a Runnable to MabActivity's runOnRenderThread, and that Runnable calls one of
 * the static native methods with instance_ptr. The request lives in instance fields, so a second
 * DownloadPayload call overwrites the values the running task reads.
 */
package com.galvarex.mabstore;

import android.os.AsyncTask;
import android.util.Log;

import com.galvarex.MabActivity;
import com.galvarex.MabLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MabAndroidStorePayloadDownloaderImpl
{

    private static final String TAG = "MabStoreDownloader";

    /**
     * This is assigned on the UI thread when the task starts, and CancelDownload cancels through
     * it.
     */
    private AsyncTask<Void, Void, Void> payload_downloader;
    private String md5_checksum;
    private String payload_download_path;
    private String product_id;
    private String server_path;
    private String install_dir;
    /**
     * This is passed back unchanged with every native callback.
     */
    private int instance_ptr;
    /**
     * This holds the raw 16-byte digest of the saved file. The task writes it before
     * CheckPayloadIntegrity reads it.
     */
    private byte[] md5_sum;
    /**
     * This holds the response's Content-Length, or -1 when the server sends none.
     */
    private int expected_file_size = 0;

    /**
     * Each post helper captures its arguments as finals, wraps one native callback in a Runnable,
     * and returns the result of runOnRenderThread. The callers in this class ignore that result.
     */
    private boolean postUpdateDownloadProgressCallback(final float progress, final int instance_ptr) 
    {
        return MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                @Override
                public void run() 
                {
                    MabAndroidStorePayloadDownloaderImpl.UpdateDownloadProgressCallback(progress, instance_ptr);
                }
            }
        );
    }

    /**
     * The failure message reaches native code unchanged.
     */
    private boolean postDownloadFailedCallback(final String errorMessage, final int instance_ptr) 
    {

        return MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                @Override
                public void run() 
                {
                    MabAndroidStorePayloadDownloaderImpl.DownloadFailedCallback(errorMessage, instance_ptr);
                }
            }
        );
    }

    private boolean postDownloadCompleteCallback(final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                @Override
                public void run() 
                {
                    MabAndroidStorePayloadDownloaderImpl.DownloadCompleteCallback(instance_ptr);
                }
            }
        );
    }

    private boolean postPayloadInstallFailedCallback(final String errorMessage, final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                @Override
                public void run() 
                {
                    MabAndroidStorePayloadDownloaderImpl.PayloadInstallFailedCallback(errorMessage, instance_ptr);
                }
            }
        );
    }

    private boolean postPayloadInstallStartedCallback(final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                @Override
                public void run() 
                {
                    MabAndroidStorePayloadDownloaderImpl.PayloadInstallStartedCallback(instance_ptr);
                }
            }
        );
    }

    private boolean postPayloadInstallCompletedCallback(final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                @Override
                public void run() 
                {
                    MabAndroidStorePayloadDownloaderImpl.PayloadInstallCompletedCallback(instance_ptr);
                }
            }
        );
    }

    private boolean postPayloadInstallProgressCallback(final float progress, final int instance_ptr)
    {
        return MabActivity.getInstance().runOnRenderThread(
            new Runnable()
            {
                @Override
                public void run() 
                {
                    MabAndroidStorePayloadDownloaderImpl.PayloadInstallProgressCallback(progress, instance_ptr);
                }
            }
        );
    }

    public MabAndroidStorePayloadDownloaderImpl() 
    {

    }

    /**
     * Paths are built by plain concatenation, so install_dir must end in a slash: ExtractPayload
     * appends entry names to it directly, and CreateDirectoryStructure ignores text after the last
     * slash. The method returns before any network work starts, and results arrive only through
     * the callbacks.
     */
    public void DownloadPayload (final String downloadDir, final String product_id, final String server_path, final String md5_checksum, final String install_dir, final int instance_ptr)
    {
        MabLog.msg("Initializing variables in MabAndroidStorePayloadDownloaderImpl");
        // Init new variables.
        this.payload_download_path = downloadDir + "/partial_downloads/";
        MabLog.msg(this.payload_download_path);
        this.product_id = product_id;
        this.server_path = server_path;
        this.md5_checksum = md5_checksum;
        this.install_dir = install_dir;
        this.instance_ptr = instance_ptr;

        // AsyncTask.execute must be called on the UI thread, so the task is started from a
        // Runnable posted there. As a result, payload_downloader is set after this method has
        // returned.
        MabActivity.getInstance().runOnUiThread(
            new Runnable()
            {
                public void run()
                {
                    payload_downloader =  new AsyncPayloadDownloadTask().execute();
                    MabLog.msg("Done executing async task payload_downloader = new AsyncPayloadDownloadTask().execute()");
                }
            }
            );
        MabLog.msg("Exiting MabAndroidStorePayloadDownloaderImpl initialization.");
    }

    /**
     * Runs download, digest, integrity check and extraction on a background thread. It returns
     * null on every path and reports outcomes only through the native callbacks.
     */
    private class AsyncPayloadDownloadTask extends AsyncTask<Void, Void, Void> {

       protected Void doInBackground(Void... args) {
            MabLog.msg("Hit Async Java Download code");
            MabLog.msg(payload_download_path);       
            // CreateDirectoryStructure builds the missing folders one path component at a time.
            if (! new File(payload_download_path).exists())
            {
                MabLog.msg("Creating directory structure.");
                CreateDirectoryStructure(payload_download_path);
            }

            MabLog.msg(server_path);
            try {
                // The digest is updated with exactly the bytes written to the file, so after the
                // loop it covers the whole saved zip without reading the file again.
                MessageDigest md = MessageDigest.getInstance("MD5");
                HttpURLConnection urlConnection = (HttpURLConnection)(new URL(server_path)).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                expected_file_size = urlConnection.getContentLength();
                MabLog.msg("Size: " + Integer.toString(expected_file_size));

                InputStream input = urlConnection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(input);
                MabLog.msg("Save Path: " + payload_download_path + product_id + ".zip");
                // The zip is saved as <downloadDir>/partial_downloads/<product_id>.zip, and any
                // earlier file of that name is truncated.
                FileOutputStream output = new FileOutputStream(payload_download_path + product_id +  ".zip");

                int bytes_received;

                byte[] data = new byte[1024];
                int total = 0;

                // Each pass reads at most 1024 bytes and reports progress after the chunk. A
                // 10240-byte file with a known length therefore gives at least ten reports, the
                // last at 1.0.
                while((bytes_received = bis.read(data)) != -1) {
                    output.write(data, 0, bytes_received);
                    total += bytes_received;
                    md.update(data,0,bytes_received);
                    // A server that sends no length (-1) gives no fraction to report.
                    if (expected_file_size > 0)
                        postUpdateDownloadProgressCallback((float) total / expected_file_size, instance_ptr);
                    // Cancellation is checked only between chunks. When it is seen, the partial
                    // zip is left on disk and the request is reported as the plain failure
                    // "Failed".
                    if (isCancelled())
                    {
                         output.close();
                         urlConnection.disconnect();
                         postDownloadFailedCallback("Failed", instance_ptr);
                         return null;
                    }
                }

                output.close();
                urlConnection.disconnect();

                // digest() completes the hash. md5_sum must hold it before CheckPayloadIntegrity
                // runs.
                md5_sum = md.digest();

                // Without a length the whole stream is the file, and the checksum checks it.
                if(total == expected_file_size || expected_file_size == -1)
                {
                    // Download completion is reported before the checksum is checked. One request
                    // can therefore produce a download-complete report and then an install-failed
                    // report.
                    postDownloadCompleteCallback(instance_ptr);
                    MabLog.msg("Download complete!");
                    if (CheckPayloadIntegrity(md5_checksum)) {                      
                        MabLog.msg("Checksum valid!");
                        postPayloadInstallStartedCallback(instance_ptr);
                        // The install folder is created before extraction. Only components
                        // followed by a slash are made.
                        CreateDirectoryStructure(install_dir);
                        if (ExtractPayload(payload_download_path + product_id + ".zip", install_dir))
                        {
                            MabLog.msg("Install succeeded");
                            postPayloadInstallCompletedCallback(instance_ptr);
                        }
                        else
                        {
                            MabLog.msg("Install failed");
                            postPayloadInstallFailedCallback("ExtractPayload() failed!", instance_ptr);
                        }
                    } else {
                        MabLog.msg("Checksum invalid!");
                        postPayloadInstallFailedCallback("Checksum invalid!", instance_ptr);
                    }
                }
                else
                {
                    MabLog.msg("Failed to download the whole file.");
                    postDownloadFailedCallback("Failed to download the whole file.", instance_ptr);
                }

            } catch (Exception e) {
                // Any exception thrown in the try, such as a malformed URL, a network error or a
                // failed file write, is reported with the same "Failed" message that a cancel
                // uses.
                Log.d(TAG, "Error: " + e);
                e.printStackTrace();
                postDownloadFailedCallback("Failed", instance_ptr);
            }
            MabLog.msg("Async task complete!");
            return null;

        }
    }

    /**
     * Cancellation takes effect at the task's next check between chunks. payload_downloader must
     * already have been set by the UI-thread Runnable in DownloadPayload.
     */
    public void CancelDownload()
    {
        payload_downloader.cancel(true);
    }


    /**
     * Creates one directory level only. A failed mkdir is only logged, and the caller carries on.
     */
    private void CreateDir(File dir) {
        boolean created;
        if (!dir.exists()) {
            created = dir.mkdir();
            if (!created) {
                MabLog.msg("Making dir failed!");
            }

        }
    }

    /**
     * Walks dirName slash by slash, creating each missing component under the previous one. The
     * search starts at index 1, so dirName is expected to be absolute, and text after the last
     * slash is ignored. For example, "/data/app/files/" creates /data, /data/app and
     * /data/app/files in turn, while "/data/app/files" stops at /data/app. An empty parent string
     * resolves the first component against the filesystem root.
     */
    private void CreateDirectoryStructure(String dirName) {
        int curSlash = 0;
        int lastSlash = 1;
        File curDir;
        String   parDir = "";

        while(-1 != curSlash ) {
            curSlash = dirName.indexOf("/", lastSlash);

            if(-1 == curSlash) break;

            String dirComponent = dirName.substring(lastSlash, curSlash);

            curDir = new File(parDir, dirComponent);

            if (!curDir.exists()) {
                CreateDir(curDir);
            }

            parDir = curDir.getAbsolutePath();

            lastSlash = curSlash + 1;
        }
    }

    /**
     * An empty expected checksum skips the check and passes. Otherwise the digest becomes
     * zero-padded lower-case hex, two digits per byte (32 for MD5), so a digest that starts with a
     * zero byte still yields full length. The comparison ignores case, so upper-case input also
     * matches.
     */
    private boolean CheckPayloadIntegrity(String payload_md5_checksum) {
        if (payload_md5_checksum.length() == 0) {
            return true;
        }

        // Signum 1 makes the bytes read as a non-negative number, so the hex has no minus sign.
        BigInteger big_int = new BigInteger(1,md5_sum);
        String our_md5_hash = String.format("%0" + (md5_sum.length<<1) + "x", big_int);

        MabLog.msg("our MD5 hash: " + our_md5_hash);
        MabLog.msg("Checksum: " + payload_md5_checksum);

        if (our_md5_hash.compareToIgnoreCase(payload_md5_checksum) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns false on any IOException, including an entry that resolves outside install_dir. In
     * that case, files already written stay in place and the zip is kept. On success the zip is
     * deleted, and a failed delete is only logged but still counts as success.
     */
    private boolean ExtractPayload(String payload_path, String install_dir) {

        MabLog.msg("Is extracting ZIP");
        try {
            int byte_counter = 0;
            // The canonical form resolves ".." and symbolic links, so the containment check below
            // compares real locations.
            String install_root = new File(install_dir).getCanonicalPath();
            // Progress is a fraction of the unzipped size, which the zip's entries give.
            long unzipped_size = 0;
            // For example, entries of 3000 and 1000 bytes give a total of 4000. After the first
            // 1024 bytes are written, progress is 0.256. byte_counter keeps counting across all
            // entries.
            ZipFile zip = new ZipFile(payload_path);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
                unzipped_size += entries.nextElement().getSize();
            zip.close();
            InputStream in = new FileInputStream(payload_path);
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                String filename = ze.getName();
                MabLog.msg("Filename: " + filename);
                MabLog.msg("Dir: " + install_dir);
                // The entry name is split at its last forward slash. With install_dir "/x/" and
                // entry "a/b.txt", unzip_dir is "/x/a/" and the file is "/x/a/b.txt". A name with
                // no slash lands directly in install_dir.
                String unzip_filename = filename.substring(filename.lastIndexOf("/") + 1);
                String unzip_dir = install_dir + filename.substring(0, filename.lastIndexOf("/") + 1);
                File unzip_file = new File(unzip_dir + unzip_filename);
                String unzip_path = unzip_file.getCanonicalPath();
                // An entry must resolve to install_root itself or somewhere below it. The
                // separator is appended so that a sibling such as /x2 does not pass the prefix
                // test for /x.
                if (!unzip_path.equals(install_root) && !unzip_path.startsWith(install_root + File.separator)) {
                    throw new IOException("Zip entry outside install directory: " + filename);
                }
                // Parent folders are made for every entry, because a zip need not list directory
                // entries before their files.
                new File(unzip_dir).mkdirs();

                if (ze.isDirectory()) {
                    MabLog.msg("Creating directory " + install_dir + filename);
                    // Directory entries only need to exist on disk.
                    unzip_file.mkdirs();
                } else {
                    ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
                    byte[] byte_buff = new byte[1024];
                    int count;
                    MabLog.msg("Extracting to: " + install_dir + filename);
                    // Any existing file at this path is truncated.
                    FileOutputStream fout = new FileOutputStream(unzip_file);

                    // read returns -1 at the end of the current entry rather than the whole
                    // archive, so this loop copies exactly one file.
                    while ((count = zin.read(byte_buff)) != -1) {
                       byte_stream.write(byte_buff, 0, count);
                       fout.write(byte_stream.toByteArray());
                       byte_stream.reset();
                       byte_counter += count;
                       postPayloadInstallProgressCallback((float) byte_counter / unzipped_size, instance_ptr);
                    }
                    fout.flush();
                    fout.close();
                }
            }
            zin.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }

        if ((new File(payload_path)).delete()) {
             MabLog.msg("Payload installed, zip file deleted.");
        } else {
             MabLog.msg("Failed to delete payload zip. Oh well.");
        }

        return true;
    }

    /**
     * These are implemented in native code. Within this class they are reached through the post
     * helpers and runOnRenderThread, each receiving instance_ptr unchanged.
     */
    public static native void DownloadFailedCallback(String errorMessage, int instance_ptr); 
    public static native void UpdateDownloadProgressCallback(float progress, int instance_ptr);
    public static native void DownloadCompleteCallback(int instance_ptr);
    public static native void PayloadInstallFailedCallback(String errorMessage, int instance_ptr);
    public static native void PayloadInstallStartedCallback(int instance_ptr);
    public static native void PayloadInstallCompletedCallback(int instance_ptr);
    public static native void PayloadInstallProgressCallback(float percent_installed, int instance_ptr);
}
