package com.calvera.secure;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class IntruderCapturePlugin {

    private final Activity activity;

    public IntruderCapturePlugin(Activity activity) { this.activity = activity; }

    public void register(BinaryMessenger messenger) {
        new MethodChannel(messenger, "calvera/intruder").setMethodCallHandler((call, result) -> {
            if (!"capture".equals(call.method)) { result.notImplemented(); return; }
            int front = -1;
            final Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) front = i;
            }
            if (front < 0 || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                result.success(null);
                return;
            }
            final Camera camera = Camera.open(front);
            try {
                // An off-screen preview: nothing is shown.
                camera.setPreviewTexture(new SurfaceTexture(0));
                camera.startPreview();
                camera.takePicture(null, null, (jpeg, c) -> {
                    c.release();
                    final File photo = new File(activity.getFilesDir(), "intruders/" + System.currentTimeMillis() + ".jpg");
                    photo.getParentFile().mkdirs();
                    try {
                        Files.write(photo.toPath(), jpeg);
                        result.success(photo.getAbsolutePath());
                    } catch (IOException e) {
                        result.error("capture_failed", e.getMessage(), null);
                    }
                });
            } catch (IOException e) {
                camera.release();
                result.error("capture_failed", e.getMessage(), null);
            }
        });
    }
}
