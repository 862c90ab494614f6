package com.calvera.secure;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;

public final class AppDisguisePlugin {

    // Launcher aliases in the manifest.
    private static final List<String> NAMES = Arrays.asList("calvera", "calculator", "notes");

    private final Activity activity;

    public AppDisguisePlugin(Activity activity) { this.activity = activity; }

    public void register(BinaryMessenger messenger) {
        new MethodChannel(messenger, "calvera/disguise").setMethodCallHandler((call, result) -> {
            final PackageManager pm = activity.getPackageManager();
            if ("setDisguise".equals(call.method)) {
                final String name = call.argument("name");
                if (!NAMES.contains(name)) { result.success(false); return; }
                for (String n : NAMES) {
                    pm.setComponentEnabledSetting(alias(n), n.equals(name) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
                result.success(true);
            } else if ("getDisguise".equals(call.method)) {
                result.success(NAMES.stream().filter(n -> pm.getComponentEnabledSetting(alias(n))
                        == PackageManager.COMPONENT_ENABLED_STATE_ENABLED).findFirst().orElse("calvera"));
            } else {
                result.notImplemented();
            }
        });
    }

    private ComponentName alias(String name) { return new ComponentName(activity, activity.getPackageName() + "." + name); }
}
