/*
 * Before each test, the static Unity message record is emptied, Host is started, MainActivity is
 * built and its startup work is settled; GetUnityActivity then returns that activity. Each test
 * sets a Robolectric shadow value for memory, storage state, active network, installed packages,
 * ringer mode or build tags, then compares what NativeUtil's static functions report. The last
 * test sends storage broadcasts and checks that exactly one message reaches Unity's memory-alert
 * object.
 */
package jp.co.jalmevik.android.plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import examples.Host;

import jp.co.jalmevik.android.plugin.AppValues;
import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

/** NativeUtil's functions as Unity calls them on the running MainActivity, and the low-storage alert. */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {
    private MainActivity activity;

    @Before
    public void start() {
        // messages is a static list, so clearing it here makes every count in a test start from
        // zero.
        UnityPlayer.messages.clear();
        Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the startup looper messages and background tasks finish before a test acts.
        Host.settle();
    }

    @Test
    public void sendMessageToUnitySendsNullAsEmptyAndSkipsNoObject() {
        assertSame(activity, NativeUtil.GetUnityActivity());
        // A null object name sends nothing, and a null argument is sent as an empty string, so
        // exactly one message is recorded.
        NativeUtil.SendMessageToUnity(null, "m", "x");
        NativeUtil.SendMessageToUnity("obj", "m", null);
        assertEquals(1, UnityPlayer.messages.size());
        // Index 0 of a recorded message is the object, 1 is the method and 2 is the argument.
        assertEquals("", UnityPlayer.messages.get(0)[2]);
    }

    @Test
    public void leafViewIsTheFirstNonGroupDepthFirst() {
        LinearLayout root = new LinearLayout(activity);
        root.addView(new FrameLayout(activity));
        TextView text = new TextView(activity);
        root.addView(text);
        // The first child is a FrameLayout with no children, which is a group and not a leaf, so
        // the search goes on to the TextView. An empty FrameLayout has no leaf at all, so the
        // result is null.
        assertSame(text, NativeUtil.GetLeafView(root));
        assertEquals(null, NativeUtil.GetLeafView(new FrameLayout(activity)));
    }

    @Test
    public void memorySizes() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 1 << 20 is 1048576 bytes; getUsedHeapSize must report exactly this availMem value, with
        // a delta of 0.
        info.availMem = 1 << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(1 << 20, NativeUtil.getUsedHeapSize(), 0);
        assertEquals(Debug.getNativeHeapSize(), NativeUtil.getHeapSize(), 0);
    }

    @Test
    public void freeStorageInKilobytesOnlyWhenMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the free size is 0 without reading any directory.
        assertEquals(0, NativeUtil.getFreeExternalStrageSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long expected = Environment.getExternalStorageDirectory().getFreeSpace() / 1024;
        // The result is in kilobytes (bytes / 1024). The tolerance of 100 * 1024 KB allows about
        // 100 MB of change between the two reads of free space.
        assertEquals(expected, NativeUtil.getFreeExternalStrageSize(), 100 * 1024);
    }

    @Test
    public void isConnectedFollowsTheActiveNetwork() {
        // Robolectric's connectivity shadow starts with an active network; clearing it makes
        // isConnected return false.
        assertTrue(NativeUtil.isConnected());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NativeUtil.isConnected());
    }

    @Test
    public void setPasteBoardPutsTheTextOnTheClipboard() {
        NativeUtil.SetPasteBoard("invite-123");
        // Lets any clipboard work posted to the main looper run before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void checkAppInstallFindsInstalledPackages() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Installing through the shadow makes the package visible to the package manager, while
        // "com.example.absent" stays unknown.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(NativeUtil.checkAppInstall("com.example.other"));
        assertFalse(NativeUtil.checkAppInstall("com.example.absent"));
    }

    @Test
    public void mannerModeIsSilentOrVibrate() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate and silent both count as manner mode; only normal mode gives false.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(NativeUtil.checkIsMannerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(NativeUtil.checkIsMannerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(NativeUtil.checkIsMannerMode());
    }

    @Test
    public void checkRootSeesATestKeysBuild() {
        // Only the build tags change between the two calls, so "test-keys" alone turns the result
        // to true.
        ShadowBuild.setTags("release-keys");
        assertFalse(NativeUtil.checkRoot());
        ShadowBuild.setTags("test-keys");
        assertTrue(NativeUtil.checkRoot());
    }

    @Test
    public void lowStorageBroadcastAlertsUnity() {
        // STORAGE_OK is sent first and still only one message results, so only the LOW broadcast
        // produces the alert.
        activity.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        activity.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // Broadcast receivers run on the main looper, so it is idled before the messages are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals(AppValues.UNITY_MEMORYALERT_OBJECT_NAME, UnityPlayer.messages.get(0)[0]);
        assertEquals(AppValues.ALERT_LOW_MEMORY_CALLBACK, UnityPlayer.messages.get(0)[1]);
    }
}
