package com.calvera.secure;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public final class IntegrityPlugin {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private final Activity activity;

    public IntegrityPlugin(Activity activity) { this.activity = activity; }

    public void register(BinaryMessenger messenger) {
        new MethodChannel(messenger, "calvera/integrity").setMethodCallHandler((call, result) -> {
            if (!"check".equals(call.method)) { result.notImplemented(); return; }
            boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
            for (String path : SU_PATHS) rooted |= new File(path).exists();
            result.success(new TreeMap<>(Map.of("rooted", rooted,
                    "debuggable", (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Debug.isDebuggerConnected(),
                    "emulator", Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                            || Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu"))));
        });
    }
}
