/*
 * Robolectric tests that the launcher's play button starts ShinraActivity only after the files
 * have been checked, and not at all when the server requires a newer app version. forcado is read
 * by opcoes during subir, so versaoNaoAceitaNaoJoga sets it and then restarts the server with
 * parar() and subir().
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenmevik.mobile.host.ServidorDados;

/** Job 5: play. */
@RunWith(RobolectricTestRunner.class)
public class JogarTest extends LancadorBase {

    private boolean forcado;

    @Override
    protected void opcoes(ServidorDados.Opcoes op) {
        if (forcado) {
            op.versionCode = 2;
            op.minimo = 2;
        }
    }

    @Test
    public void jogarAbreOJogoSoDepoisDaConferencia() throws Exception {
        abrir(false);
        // While the check runs the button is disabled, and a click starts nothing.
        assertFalse(vista("btPrincipal").isEnabled());
        vista("btPrincipal").performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        esperar("Tudo pronto");
        vista("btPrincipal").performClick();
        Intent jogo = shadowOf(a).getNextStartedActivity();
        assertEquals(ShinraActivity.class.getName(), jogo.getComponent().getClassName());
        // The game screen opens from that intent, under its splash.
        ViewGroup tela = Robolectric.buildActivity(ShinraActivity.class, jogo).setup().get()
                .findViewById(android.R.id.content);
        // The topmost child of the content view carries a LayerDrawable background.
        assertTrue(tela.getChildAt(tela.getChildCount() - 1).getBackground() instanceof LayerDrawable);
    }

    @Test
    public void versaoNaoAceitaNaoJoga() throws Exception {
        // versionCode 2 with minimo 2 makes the server demand version 2.
        forcado = true;
        parar();
        subir();
        abrir(false);
        esperar("Atualize o app");
        // The debug build's "Jogar sem conferir" goes through the same jogar().
        vista("btSemConferir").performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
