// Stand-in for the Dart side, the user and the device (media store, keystore, camera); see README.
package host;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.Camera;
import android.net.Uri;
import android.os.*;
import android.security.keystore.KeyGenParameterSpec;

import androidx.core.content.FileProvider;

import com.calvera.calvera.MainActivity;

import io.flutter.plugin.common.*;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.jcajce.provider.symmetric.AES;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.yaml.snakeyaml.Yaml;

import java.io.*;
import java.security.*;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.function.Consumer;

import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class Console {

    public static void main(String[] args) {
        JUnitCore.main(Console.class.getName());
    }

    @Test
    public void run() throws Exception {
        final MainActivity activity = start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready, files folder " + activity.getFilesDir());
        String screen = "";
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (line.startsWith("user ")) user(activity, line.endsWith("ok"));
                else send(activity, line, System.out::println);
            } catch (Exception e) {
                System.out.println("bad line: " + e);
            }
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.hasExtra(Intent.EXTRA_INTENT)) i = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("started: " + i + " " + i.getExtras());
            }
            final StringBuilder now = new StringBuilder("window secure: " + ((activity.getWindow().getAttributes().flags & FLAG_SECURE) != 0)
                    + "\nlauncher entry:");
            activity.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(activity.getPackageName()), 0).forEach(r -> now.append(" " + r.activityInfo.name));
            MediaStore.ROWS.forEach((uri, row) -> now.append("\nmedia store: " + uri + " " + row + " size=" + MediaStore.file(activity, uri).length()));
            if (!now.toString().equals(screen) || line.startsWith("calvera/window")) System.out.println(now);
            screen = now.toString();
        }
    }

    public static MainActivity start() {
        Security.addProvider(new Keystore());
        // Forget the last app's folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        MediaStore.ROWS.clear();
        Robolectric.setupContentProvider(MediaStore.class, "media");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo() {{ facing = CAMERA_FACING_FRONT; }});
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        return activity;
    }

    // As the Dart side does; the answer, now or later, goes to out.
    public static void send(MainActivity activity, String line, Consumer<String> out) {
        final String[] parts = line.trim().split(" ", 3);
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(parts[0],
                new MethodCall(parts[1], parts.length > 2 ? new Yaml().load(parts[2]) : null), new MethodChannel.Result() {
                    @Override public void success(Object result) { out.accept("success: " + result); }
                    @Override public void error(String code, String message, Object details) { out.accept("error: " + code + " " + message); }
                    @Override public void notImplemented() { out.accept("not implemented"); }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void user(MainActivity activity, boolean ok) {
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancel");
        } else if (MediaStore.deleteRequest != null) {
            for (int i = 0; ok && i < MediaStore.deleteRequest.getItemCount(); i++) {
                activity.getContentResolver().delete(MediaStore.deleteRequest.getItemAt(i).getUri(), null, null);
            }
            MediaStore.deleteRequest = null;
            activity.getActivityResultRegistry().dispatchResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                    ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The media store: rows in memory, bytes in files.
    public static final class MediaStore extends ContentProvider {
        public static final Map<Uri, ContentValues> ROWS = new TreeMap<>();
        static ClipData deleteRequest;
        private long nextId = 1;

        static File file(Context context, Uri uri) { return new File(context.getCacheDir(), uri.getPath().replace('/', '_')); }

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri collection, ContentValues values) {
            final Uri row = ContentUris.withAppendedId(collection, nextId++);
            ROWS.put(row, values);
            return row;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ROWS.get(uri).putAll(values);
            return 1;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            file(getContext(), uri).delete();
            return ROWS.remove(uri) == null ? 0 : 1;
        }

        // MediaStore.createDeleteRequest: a pending intent that shows the confirmation.
        @Override public Bundle call(String method, String arg, Bundle extras) {
            deleteRequest = extras.getParcelable("clip_data", ClipData.class);
            final Bundle answer = new Bundle();
            answer.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent("delete confirmation"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }

        @Override public String getType(Uri uri) { return null; }
    }

    // The Android Keystore: keys made by its AES generator, by alias.
    public static final class Keystore extends Provider {
        static final Map<String, Key> KEYS = new HashMap<>();

        public Keystore() {
            super("AndroidKeyStore", "1", "host keystore");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Store extends BcKeyStoreSpi.Std {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        }

        public static final class Generator extends AES.KeyGen {
            private String alias;

            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
                engineInit(256, random);
            }

            @Override protected SecretKey engineGenerateKey() {
                KEYS.put(alias, super.engineGenerateKey());
                return (SecretKey) KEYS.get(alias);
            }
        }
    }
}
