/*
 * Connects the Flutter UI to Android features over method channels. It registers the imported
 * plugin classes on the engine's messenger, then adds two channels of its own: one turns the
 * window's secure flag on or off, and one exports files to shared storage, opens e-mail or share
 * choosers, and deletes media. Each media request reads its arguments, fills in defaults for
 * missing strings, and passes them to a private helper that answers the Dart side. A delete on
 * Android 11 or later instead stores its Result in pendingDelete until the system confirmation
 * dialog returns to the launcher callback.
 */
package com.calvera.calvera;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.core.content.FileProvider;
import androidx.activity.result.contract.ActivityResultContracts;

import com.calvera.secure.AppDisguisePlugin;
import com.calvera.secure.IntegrityPlugin;
import com.calvera.secure.IntruderCapturePlugin;
import com.calvera.secure.OAuthBiometricPlugin;
import com.calvera.secure.SecureKeystorePlugin;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import streams.StreamCopier;

public final class MainActivity extends FlutterFragmentActivity {

    // Result kept while waiting for the system delete-confirmation dialog.
    private MethodChannel.Result pendingDelete;

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private final ActivityResultLauncher<IntentSenderRequest> deleteLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // Reads the stored Result into a local, then clears the field so that a later
                // callback cannot answer a request that was already resolved. The reply is true
                // only when the user confirmed the dialog with RESULT_OK.
                final MethodChannel.Result r = pendingDelete;
                if (r != null) r.success(result.getResultCode() == RESULT_OK);
                pendingDelete = null;
            });

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Runs the base class's engine setup before any channels are added.
        super.configureFlutterEngine(flutterEngine);
        // All plugins and both channels below share this one messenger.
        final BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        // Channels driven by dedicated plugin classes.
        new SecureKeystorePlugin(this).register(messenger);
        new AppDisguisePlugin(this).register(messenger);
        new IntegrityPlugin(this).register(messenger);
        new IntruderCapturePlugin(this).register(messenger);
        new OAuthBiometricPlugin(this).register(messenger);

        // FLAG_SECURE toggle — blocks screenshots and screen recording.
        new MethodChannel(messenger, "calvera/window").setMethodCallHandler((call, result) -> {
            if ("setSecure".equals(call.method)) {
                // A missing or non-boolean "enabled" argument counts as false, so the flag is
                // cleared.
                final boolean enabled = Boolean.TRUE.equals(call.argument("enabled"));
                // If the handler is already on the UI thread this runs at once; if it is not, the
                // work is posted and success may reach Dart before the flag changes.
                runOnUiThread(() -> applyWindowFlags(enabled, this));
                result.success(null);
            } else {
                result.notImplemented();
            }
        });

        // Media & system integrations: gallery export, e-mail, file sharing, deleting originals.
        new MethodChannel(messenger, "calvera/media").setMethodCallHandler((call, result) -> {
            // Switching on a null String throws NullPointerException, so a null method name is
            // rejected first.
            if (call.method == null) {
                result.notImplemented();
                return;
            }
            switch (call.method) {
                case "saveToGallery": {
                    final String path = call.argument("path");
                    final String galleryName = call.argument("name");
                    // The default is "calvera_" followed by the current time in milliseconds,
                    // with no file extension.
                    final String name = galleryName != null
                            ? galleryName : "calvera_" + System.currentTimeMillis();
                    final String galleryMime = call.argument("mime");
                    final String mime = galleryMime != null
                            ? galleryMime : "application/octet-stream";
                    // A missing path answers false rather than an error.
                    if (path == null) { result.success(false); break; }
                    saveToGallery(path, name, mime, result);
                    break;
                }
                case "sendEmail": {
                    final String to = call.argument("to");
                    // A missing recipient, subject or body becomes an empty string. A missing path
                    // list becomes an empty list, which produces a message with no attachments.
                    final String emailTo = to != null ? to : "";
                    final String subject = call.argument("subject");
                    final String emailSubject = subject != null ? subject : "";
                    final String body = call.argument("body");
                    final String emailBody = body != null ? body : "";
                    final List<String> paths = call.argument("paths");
                    sendEmail(emailTo, emailSubject, emailBody, paths != null ? paths : Collections.emptyList(), result);
                    break;
                }
                case "shareFile": {
                    final String sharePath = call.argument("path");
                    final String shareMime = call.argument("mime");
                    final String backupMime = shareMime != null ? shareMime : "application/octet-stream";
                    if (sharePath == null) { result.success(false); break; }
                    shareFile(sharePath, backupMime, result);
                    break;
                }
                case "deleteOriginal": {
                    final String uriStr = call.argument("uri");
                    if (uriStr == null) { result.success(false); break; }
                    // Uri.parse does not validate its input, so a malformed string only fails
                    // inside deleteOriginal, which then reports false.
                    deleteOriginal(Uri.parse(uriStr), result);
                    break;
                }
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    // ── Screen security ─────────────────────────────────────────────────────

    private static void applyWindowFlags(boolean secure, MainActivity activity) {
        // Passing FLAG_SECURE as both value and mask sets that one bit and leaves the other window
        // flags as they are.
        if (secure) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    // ── Media export to shared storage ──────────────────────────────────────

    private void saveToGallery(String path, String name, String mime, MethodChannel.Result result) {
        // Any exception, including one rethrown from the copy below, is reported as a
        // "save_failed" error carrying its message.
        try {
            final File src = new File(path);
            final String relDir;
            // The folder follows the mime prefix: "image/png" goes to Pictures/CalveRa, and any
            // unrecognised type goes to Download/CalveRa.
            if (mime.startsWith("image/")) relDir = Environment.DIRECTORY_PICTURES;
            else if (mime.startsWith("video/")) relDir = Environment.DIRECTORY_MOVIES;
            else if (mime.startsWith("audio/")) relDir = Environment.DIRECTORY_MUSIC;
            else relDir = Environment.DIRECTORY_DOWNLOADS;

            // From API 29 onward the file is written through MediaStore using a relative path;
            // older versions write straight to the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final Uri collection;
                if (mime.startsWith("image/")) collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if (mime.startsWith("video/")) collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if (mime.startsWith("audio/")) collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                else collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                final ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir + "/CalveRa");
                // IS_PENDING set to 1 hides the new entry from other apps until it is cleared
                // after the copy.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                final Uri uri = getContentResolver().insert(collection, cv);
                // insert returns null when the provider refuses the row, and that case is reported
                // as false.
                if (uri == null) { result.success(false); return; }
                // A failed copy deletes the entry.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // Without an output stream nothing is copied, but the entry is still published.
                    if (out != null) {
                        try (FileInputStream in = new FileInputStream(src)) { StreamCopier.copy(in, out); }
                    }
                } catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
                // Setting IS_PENDING back to 0 makes the finished file visible in the gallery.
                final ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, done, null, null);
                result.success(true);
            } else {
                // The return value of mkdirs is not checked; if the folder cannot be created, the
                // FileOutputStream below throws instead.
                final File dir = new File(Environment.getExternalStoragePublicDirectory(relDir), "CalveRa");
                dir.mkdirs();
                // FileOutputStream truncates any existing file with this name, so an earlier
                // export of the same name is overwritten.
                final File out = new File(dir, name);
                try (FileInputStream in = new FileInputStream(src);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    StreamCopier.copy(in, fos);
                }
                // The scan registers the file with the media database so galleries list it; its
                // completion is not awaited.
                MediaScannerConnection.scanFile(
                        this, new String[]{out.getAbsolutePath()}, new String[]{mime}, null);
                result.success(true);
            }
        } catch (Exception e) {
            result.error("save_failed", e.getMessage(), null);
        }
    }

    private void sendEmail(String to, String subject, String body,
                           List<String> paths, MethodChannel.Result result) {
        try {
            // getUriForFile throws when no provider uses this authority or the file lies outside
            // the provider's configured paths; that exception becomes "email_failed".
            final String authority = getPackageName() + ".fileprovider";
            final ArrayList<Uri> uris = new ArrayList<>();
            for (String p : paths) {
                final File f = new File(p);
                // Paths that do not exist are skipped silently. For example, three paths with one
                // missing leave two URIs.
                if (!f.exists()) continue;
                uris.add(FileProvider.getUriForFile(this, authority, f));
            }
            // With zero or one URI the intent is ACTION_SEND; with two or more it is
            // ACTION_SEND_MULTIPLE.
            final Intent intent = new Intent(
                    uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            intent.setType("*/*");
            // An empty recipient is left out, so the mail app starts with no address filled in.
            if (to.length() > 0) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else if (uris.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            // The read grant lets the chosen app open the content URIs, which it could not read
            // otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(intent, "Send asset by email");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(chooser);
            // True only means the chooser was launched, not that any mail was sent.
            result.success(true);
        } catch (Exception e) {
            result.error("email_failed", e.getMessage(), null);
        }
    }

    private void shareFile(String path, String mime, MethodChannel.Result result) {
        try {
            final File f = new File(path);
            // A missing file answers false, not an error.
            if (!f.exists()) { result.success(false); return; }
            final Uri uri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", f);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(intent, "Save CalveRa backup");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The result is resolved immediately, without waiting for the user to pick an app.
            startActivity(chooser);
            result.success(true);
        } catch (Exception e) {
            result.error("share_failed", e.getMessage(), null);
        }
    }

    private void deleteOriginal(Uri uri, MethodChannel.Result result) {
        try {
            // From API 30 onward createDeleteRequest asks the user to confirm, which allows
            // deleting media this app does not own. The Result is answered later by
            // deleteLauncher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final PendingIntent pi = MediaStore.createDeleteRequest(
                        getContentResolver(), Collections.singletonList(uri));
                pendingDelete = result;
                deleteLauncher.launch(new IntentSenderRequest(pi.getIntentSender(), null, 0, 0));
            } else {
                // Before API 30 the row is deleted directly; the reply is true when at least one
                // row was removed.
                result.success(getContentResolver().delete(uri, null, null) > 0);
            }
        } catch (Exception e) {
            // Every failure, including a security exception when deleting another app's media, is
            // reported as false rather than as an error, unlike the other media calls.
            result.success(false);
        }
    }
}
