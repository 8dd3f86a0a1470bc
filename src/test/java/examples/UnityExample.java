package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.zallavio.sdk.unity_plugin.ISGamePlugin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.jalmevik.android.plugin.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Unity's part under Robolectric: builds MainActivity, does the host's part (Host), makes
 * the ISGame SDK's plugin and calls SetRequestCallback("ISGame") on it, then calls the methods named on the command line by name, as Unity's C# does, runs the main looper
 * and the background work after each, and prints every message sent to Unity.
 *
 * Each argument is Name.method or Name.method:arg1,arg2 (the last argument takes the rest, commas
 * included). Name is an object Unity holds (see {@link Run#objects}) or a plugin class whose
 * static method is called (see {@link #PACKAGES}). For example:
 *   mvn -q test-compile exec:exec -Dexample=examples.UnityExample \
 *     -Dargs="ISGamePlugin.GetSDKVer MainIabHelper.loadProductList MainIabHelper.mainLaunchPurchaseFlow:gem_100 NativeUtil.checkRoot"
 */
public class UnityExample {
    /** Packages searched for a class named on the command line, for static calls. */
    static final String[] PACKAGES = {
        "jp.co.jalmevik.android.plugin.common.",
        "jp.co.jalmevik.android.plugin.usersetting.",
        "jp.co.jalmevik.android.plugin.purchaseV3.",
    };

    public static void main(String[] args) {
        // The runner's sandbox loads its own copy of this class, so the calls go by a property.
        System.setProperty("unity.calls", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /** The objects Unity's C# holds, by the name used on the command line. */
        final Map<String, Object> objects = new HashMap<>();

        @Test
        public void run() throws Exception {
            Host.start();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.settle();
            objects.put("MainIabHelper", activity.mMainIabHelper);
            objects.put("ISGamePlugin", new ISGamePlugin());
            call("ISGamePlugin.SetRequestCallback:ISGame");
            Host.settle();
            for (String call : System.getProperty("unity.calls", "").split("\n")) {
                if (!call.isEmpty()) {
                    System.out.println("> " + call);
                    Object value = call(call);
                    System.out.println("  returned " + value);
                    runStartedActivities();
                }
            }
            System.out.println(UnityPlayer.messages.size() + " message(s) sent to Unity");
        }

        /** The system starts each activity the game asked for, until none is left, the work between settled. */
        void runStartedActivities() throws ClassNotFoundException {
            Host.settle();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
                if (intent.getComponent() != null) {
                    System.out.println("  system starts " + intent.getComponent().getShortClassName());
                    Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                }
                Host.settle();
            }
        }

        Object call(String call) throws Exception {
            int colon = call.indexOf(':');
            String target = colon < 0 ? call : call.substring(0, colon);
            String name = target.substring(target.lastIndexOf('.') + 1);
            target = target.substring(0, target.lastIndexOf('.'));
            Object object = objects.get(target);
            Class<?> type = object != null ? object.getClass() : findClass(target);
            // Unity reaches methods by name whatever their access, as JNI does.
            for (Method m : type.getDeclaredMethods()) {
                int count = m.getParameterCount();
                String[] args = colon < 0 ? new String[0] : call.substring(colon + 1).split(",", Math.max(count, 1));
                if (m.getName().equals(name) && args.length == count
                        && (object != null || Modifier.isStatic(m.getModifiers()))
                        && Arrays.stream(m.getParameterTypes()).allMatch(t -> t == String.class || t.isPrimitive())) {
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = convert(args[i], m.getParameterTypes()[i]);
                    }
                    m.setAccessible(true);
                    return m.invoke(object, values);
                }
            }
            throw new NoSuchMethodException(call);
        }

        static Class<?> findClass(String name) throws ClassNotFoundException {
            for (String p : PACKAGES) {
                try {
                    return Class.forName(p + name);
                } catch (ClassNotFoundException e) {
                    // next package
                }
            }
            throw new ClassNotFoundException(name);
        }

        static Object convert(String arg, Class<?> type) {
            if (type == int.class) {
                return Integer.parseInt(arg);
            } else if (type == long.class) {
                return Long.parseLong(arg);
            } else if (type == boolean.class) {
                return Boolean.parseBoolean(arg);
            }
            return arg;
        }
    }
}
