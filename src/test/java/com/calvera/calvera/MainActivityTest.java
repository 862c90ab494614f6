package com.calvera.calvera;

import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Console.start();
    private final List<String> answers = new ArrayList<>();

    private String send(String line) throws Exception {
        new File(activity.getFilesDir(), "a").createNewFile();
        Console.send(activity, line.replace("FILES", activity.getFilesDir().getPath()), answers::add);
        return answers.isEmpty() ? "" : answers.get(answers.size() - 1);
    }

    private String started() {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction();
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() throws Exception {
        send("calvera/window setSecure {'enabled':true}");
        final int secure = activity.getWindow().getAttributes().flags & FLAG_SECURE;
        send("calvera/window setSecure {}");
        assertEquals(FLAG_SECURE, secure - (activity.getWindow().getAttributes().flags & FLAG_SECURE));
    }

    @Test
    public void saveToGalleryFilesAPictureUnderPictures() throws Exception {
        send("calvera/media saveToGallery {'path':'FILES/a','mime':'image/png'}");
        assertEquals("Pictures/CalveRa", Console.MediaStore.ROWS.values().iterator().next().get("relative_path"));
    }

    @Test
    public void sendEmailAttachesOnlyExistingFiles() throws Exception {
        send("calvera/media sendEmail {'paths':['FILES/a','FILES/a','FILES/none']}");
        send("calvera/media sendEmail {'paths':['FILES/a','FILES/none']}");
        assertEquals(Intent.ACTION_SEND + Intent.ACTION_SEND_MULTIPLE, started() + started());
    }

    @Test
    public void shareFileOffersOnlyAnExistingFile() throws Exception {
        send("calvera/media shareFile {'path':'FILES/a'}");
        assertEquals(Intent.ACTION_SEND + "success: false", started() + send("calvera/media shareFile {'path':'FILES/none'}"));
    }

    @Test
    public void deleteOriginalDeletesOnlyWhenTheUserConfirms() throws Exception {
        send("calvera/media saveToGallery {'path':'FILES/a','mime':'image/png'}");
        send("calvera/media deleteOriginal {'uri':'content://media/external/images/media/1'}");
        Console.user(activity, false);
        send("calvera/media deleteOriginal {'uri':'content://media/external/images/media/1'}");
        Console.user(activity, true);
        assertEquals("[success: true, success: false, success: true]", answers.toString());
    }

    @Test
    public void keystoreDecryptsItsOwnCiphertextOnly() throws Exception {
        final String sealed = send("calvera/keystore encrypt {'text':'secret'}").substring(9);
        assertEquals(false, sealed.equals(send("calvera/keystore encrypt {'text':'secret'}").substring(9)));
        assertEquals("success: secret", send("calvera/keystore decrypt {'data':'" + sealed + "'}"));
        assertEquals('e', send("calvera/keystore decrypt {'data':'AAAA" + sealed.substring(4) + "'}").charAt(0));
    }

    @Test
    public void setDisguiseSwitchesTheLauncherEntry() throws Exception {
        send("calvera/disguise setDisguise {'name':'notes'}");
        send("calvera/disguise setDisguise {'name':'clock'}");
        assertEquals("success: notes", send("calvera/disguise getDisguise {}"));
    }

    @Test
    public void integrityCheckSeesTestKeysAndEmulators() throws Exception {
        ShadowBuild.setTags("test-keys");
        ShadowBuild.setFingerprint("generic");
        assertEquals("success: {debuggable=false, emulator=true, rooted=true}", send("calvera/integrity check {}"));
    }

    @Test
    public void intruderCaptureNeedsTheCameraPermission() throws Exception {
        final File photo = new File(send("calvera/intruder capture {}").substring(9));
        shadowOf(activity.getApplication()).denyPermissions("android.permission.CAMERA");
        assertEquals("true success: null", photo.exists() + " " + send("calvera/intruder capture {}"));
    }

    @Test
    public void authenticateAnswersTheUsersChoiceOnce() throws Exception {
        send("calvera/auth authenticate {}");
        Console.user(activity, true);
        send("calvera/auth authenticate {}");
        Console.user(activity, false);
        assertEquals("[success: true, success: false]", answers.toString());
    }
}
