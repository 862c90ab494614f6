package com.calvera.secure;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class OAuthBiometricPlugin {

    private final FragmentActivity activity;

    public OAuthBiometricPlugin(FragmentActivity activity) { this.activity = activity; }

    public void register(BinaryMessenger messenger) {
        new MethodChannel(messenger, "calvera/auth").setMethodCallHandler((call, result) -> {
            if (!"authenticate".equals(call.method)) { result.notImplemented(); return; }
            final String title = call.argument("title");
            new BiometricPrompt.Builder(activity)
                    .setTitle(title != null ? title : "CalveRa")
                    .setNegativeButton("Cancel", activity.getMainExecutor(), (dialog, which) -> result.success(false))
                    .build()
                    .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { result.success(true); }

                        @Override
                        public void onAuthenticationError(int code, CharSequence message) { result.success(false); }
                    });
        });
    }
}
