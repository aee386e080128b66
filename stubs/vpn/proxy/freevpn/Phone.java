package vpn.proxy.freevpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the phone around the app under Robolectric: its system starts the services that
 * the app asks for, and its user taps MainActivity's buttons and allows the VPN when asked. Each
 * step returns once HidemeService's workers are done and their answers are shown.
 */
public class Phone {
    public static ServiceController<HidemeService> service;

    public static MainActivity launch() throws InterruptedException {
        service = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static String connect(MainActivity activity, String country) throws InterruptedException {
        Spinner countries = (Spinner)activity.findViewById(R.id.country);
        countries.setSelection(((ArrayAdapter<String>)countries.getAdapter()).getPosition(country));
        activity.findViewById(R.id.connect).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        settle();
        return status(activity);
    }

    public static String disconnect(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.disconnect).performClick();
        settle();
        return status(activity);
    }

    public static String status(MainActivity activity) {
        return ((TextView)activity.findViewById(R.id.status)).getText().toString();
    }

    // Starts HidemeService with each intent the app sent, waits for its workers, shows answers.
    public static void settle() throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(HidemeService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
            joinWorkers();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void joinWorkers() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(HidemeService.class.getName() + "$")) t.join(10000);
        }
    }
}
