/*
 * Checks the game screen under Robolectric. On setup it derives a device id from the package name
 * and the Android ID, logs only the id's 8-character prefix and never logs SM_APP_VERSAO. It also
 * lays a full-screen curtain over the content, which is still there at 29 s of looper time and
 * gone by 32 s. Back is ignored, and finishing and destroying the activity kills its own process.
 * The second test checks Identidade.dispositivoId alone.
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.zenmevik.mobile.nucleo.Identidade;

/** Job 11: the game screen. */
@RunWith(RobolectricTestRunner.class)
public class ShinraActivityTest {

    @Test
    public void abreComIdVersaoECortinaEFechaOProprioProcesso() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Set before setup so the screen can read it while starting.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ActivityController<ShinraActivity> c =
                Robolectric.buildActivity(ShinraActivity.class, new Intent(app, ShinraActivity.class)).setup();
        ShinraActivity jogo = c.get();
        // The host keeps no environment here: the log lines tell what was set.
        String id = Identidade.dispositivoId("org.zenmevik.mobile", "a1b2c3d4e5f60718");
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("shinra")) {
            log.add(l.msg);
        }
        assertTrue(log.toString(), log.contains("SM_DISPOSITIVO_ID definido (" + id.substring(0, 8) + "...)"));
        assertFalse(log.toString(), log.toString().contains("SM_APP_VERSAO"));

        ViewGroup conteudo = jogo.findViewById(android.R.id.content);
        // The curtain is the last child of the content frame, so it is drawn above everything
        // else.
        View cortina = conteudo.getChildAt(conteudo.getChildCount() - 1);
        assertTrue(cortina.getBackground() instanceof LayerDrawable);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cortina.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cortina.getLayoutParams().height);
        // idleFor advances the main looper's clock, so the curtain's removal is bounded to between
        // 29 s and 32 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(conteudo, cortina.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(cortina.getParent());

        // Back is swallowed: the activity does not begin finishing.
        jogo.onBackPressed();
        assertFalse(jogo.isFinishing());

        jogo.finish();
        c.pause().stop().destroy();
        // ShadowProcess records the kill instead of ending the JVM, so the test can check it after
        // destroy.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void semAndroidIdNaoHaId() {
        // A null Android ID gives no id, and even a one-character one gives a 64-character id.
        assertNull(Identidade.dispositivoId("org.zenmevik.mobile", null));
        assertEquals(64, Identidade.dispositivoId("org.zenmevik.mobile", "1").length());
    }
}
