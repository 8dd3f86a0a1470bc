package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.StandinBillingService;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import standin.StandinServer;

/**
 * The host's part under Robolectric (what the device, Google Play and the user do): starts the
 * stand-in servers, installs the stand-in Play billing service, runs the main looper and the
 * background tasks, and answers Play's purchase screen.
 */
public final class Host {
    /** The billing service of this run; tests may set it to paid. */
    public static StandinBillingService billing;

    /** Starts the stand-in servers and installs the billing service; call before building MainActivity. */
    public static void start() {
        StandinServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(info.serviceInfo.packageName);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        billing = new StandinBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billing);
    }

    /** Runs the main looper until it and the background tasks have nothing left (at most 20 s). */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user pays on Play's purchase screen: its result goes back to the activity. */
    public static void pay(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }
}
