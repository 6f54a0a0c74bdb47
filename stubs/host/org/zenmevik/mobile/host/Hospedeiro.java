// Host stand-in: plays Android's part around the app under Robolectric, and no more: a device with
// free storage, an unmetered (or metered) network, the launcher intent from the app's manifest,
// and the main looper run while the app's worker threads go on.
package org.zenmevik.mobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.zenmevik.mobile.LancadorActivity;

public final class Hospedeiro {

    private Hospedeiro() {
    }

    /** A device with about 4 GB free, on Wi-Fi (unmetered) or on mobile data (metered). */
    public static void aparelho(boolean medida) {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000);
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        int tipo = medida ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                tipo, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The launcher started as the home screen starts it: the MAIN/LAUNCHER intent of the manifest. */
    public static ActivityController<LancadorActivity> abrir() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(LancadorActivity.class, i);
    }

    /** Runs the main looper until {@code ate} holds or the time is up; true if it holds. */
    public static boolean rodar(long ms, BooleanSupplier ate) throws InterruptedException {
        long fim = System.currentTimeMillis() + ms;
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        while (true) {
            if (ate.getAsBoolean()) {
                return true;
            }
            // One task at a time, so that each state the app passes through can be seen.
            if (!principal.isIdle()) {
                principal.runOneTask();
                continue;
            }
            if (System.currentTimeMillis() > fim) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The text of one of the launcher's TextViews, by its field name (tvStatus, tvDetalhe, btPrincipal…). */
    public static String texto(LancadorActivity a, String campo) {
        return String.valueOf(((android.widget.TextView) ReflectionHelpers.getField(a, campo)).getText());
    }
}
