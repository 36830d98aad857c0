/*
 * Lets web code save a cached private download to a location the user picks in the Android
 * create-document dialog. save checks that the path resolves to a file under the cache folder
 * "pls-private-downloads" and is 1 to 104857600 bytes, then opens the picker. saveResult copies
 * the file to the chosen URI on one background thread. A generation counter, read when the picker
 * opens, is raised by cancelAll and on destroy, so that save is rejected or its copy aborted. The
 * presenting flag blocks a second picker until the result is handled.
 */
package com.eltelio.portal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@CapacitorPlugin(name = "PrivateFileSave")
public class PrivateFileSavePlugin extends Plugin {
    /**
     * One thread, so copies run one at a time and off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Bumped by cancelAll and on destroy so that pending saves are abandoned.
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Volatile because the worker thread clears it while save reads it.
     */
    private volatile boolean presenting = false;
    private File source;
    private int saveGeneration;

    @PluginMethod
    public synchronized void save(PluginCall call) {
        if (presenting) {
            call.reject("Finish the current file picker first.");
            return;
        }
        try {
            Uri uri = Uri.parse(call.getString("path", ""));
            if (!"file".equals(uri.getScheme())) throw new IOException("Invalid file");
            // Canonical paths resolve ".." and links so the prefix test compares real locations,
            // and the added separator keeps a sibling such as "pls-private-downloads2" from
            // matching.
            File root = new File(getContext().getCacheDir(), "pls-private-downloads").getCanonicalFile();
            File selected = new File(uri.getPath()).getCanonicalFile();
            if (!selected.getPath().startsWith(root.getPath() + File.separator) || !selected.isFile() || selected.length() < 1 || selected.length() > (100L * 1024L * 1024L))
                throw new IOException("Invalid file");
            // Set only after every check passes, so a rejected path leaves no pending source.
            source = selected; saveGeneration = generation.get(); presenting = true;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(call.getString("mime", "application/octet-stream"));
            // Backslashes, slashes and control characters become underscores, so "a/b.pdf" is
            // offered as "a_b.pdf".
            intent.putExtra(Intent.EXTRA_TITLE, call.getString("filename", "deliverable").replaceAll("[\\\\/\\p{Cntrl}]", "_"));
            startActivityForResult(call, intent, "saveResult");
        } catch (Exception error) {
            // Resetting here keeps a failed launch from blocking later saves.
            presenting = false; source = null; call.reject("Unable to open the Android file picker.");
        }
    }

    /**
     * Does not close an open picker; it only makes pending and running saves fail their generation
     * check.
     */
    @PluginMethod public void cancelAll(PluginCall call) { generation.incrementAndGet(); call.resolve(); }

    @ActivityCallback
    private void saveResult(PluginCall call, ActivityResult result) {
        File file = source;
        int expected = saveGeneration;
        // Cleared at once; the local copy keeps the file for the background copy.
        source = null;
        if (call == null) { presenting = false; return; }
        // A dismissed picker resolves with saved false instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) { presenting = false; JSObject response = new JSObject(); response.put("saved", false); call.resolve(response); return; }
        Uri destination = result.getData().getData();
        if (destination == null || file == null || expected != generation.get()) { presenting = false; call.reject("The account changed. Download again after signing in."); return; }
        worker.execute(() -> {
            try (InputStream input = new FileInputStream(file); OutputStream output = getContext().getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("No output");
                byte[] buffer = new byte[65536]; long copied = 0; int count;
                // The generation is checked per 64 KiB chunk so a cancel stops the copy midway,
                // and the size cap is enforced again in case the file grew.
                while ((count = input.read(buffer)) != -1) { if (expected != generation.get()) throw new IOException("Account changed"); copied += count; if (copied > (100L * 1024L * 1024L)) throw new IOException("Too large"); output.write(buffer, 0, count); }
                output.flush();
                // The byte count must match the file's current length.
                if (copied != file.length() || expected != generation.get()) throw new IOException("Incomplete file");
                JSObject response = new JSObject(); response.put("saved", true); call.resolve(response);
            } catch (Exception error) {
                call.reject("The file was not completely saved. Remove any incomplete copy and try again.");
            } finally { presenting = false; }
        });
    }

    /**
     * Raising the generation makes a running copy fail at its next chunk, and shutdownNow drops
     * queued copies.
     */
    @Override protected void handleOnDestroy() { generation.incrementAndGet(); worker.shutdownNow(); }
}
