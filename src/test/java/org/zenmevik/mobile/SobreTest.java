/*
 * Checks the launcher's information dialogs. Once everything is ready, Sobre shows the app
 * version, the data version and the server host, and its neutral button opens a Licenças dialog
 * whose scrolling text names DejaVu. With the server stopped, a Detalhes button appears and shows
 * the technical error, and pressing the main button starts a new search.
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: Sobre, Licenças and Detalhes. */
@RunWith(RobolectricTestRunner.class)
public class SobreTest extends LancadorBase {

    @Test
    public void sobreMostraVersoesEServidorELicencas() throws Exception {
        abrir(false);
        esperar("Tudo pronto");
        vista("btSobre").performClick();
        AlertDialog sobre = ShadowAlertDialog.getLatestAlertDialog();
        String texto = shadowOf(sobre).getMessage().toString();
        assertTrue(texto, texto.contains("versão 0.1.0 beta"));
        // This string has the form ServidorDados gives versao_dados: the folder name, a dash and
        // the folder's total bytes.
        assertTrue(texto, texto.contains("Dados do jogo: jogo-exemplo-171"));
        // ServidorDados binds to and advertises 127.0.0.1.
        assertTrue(texto, texto.contains("Servidor dos dados: 127.0.0.1"));

        sobre.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The looper is idled so that the dialog opened by the click exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog licencas = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Licenças", shadowOf(licencas).getTitle().toString());
        // The dialog's view is a ScrollView whose first child holds the license text.
        TextView corpo = (TextView) ((ScrollView) shadowOf(licencas).getView()).getChildAt(0);
        assertTrue(corpo.getText().toString().contains("DejaVu"));
    }

    @Test
    public void detalhesMostraOErroTecnico() throws Exception {
        // Stopping the server before opening makes the manifest fetch fail.
        servidor.parar();
        abrir(false);
        esperar("Sem conexão com o servidor");
        assertEquals(View.VISIBLE, vista("btDetalhes").getVisibility());
        vista("btDetalhes").performClick();
        AlertDialog detalhes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Detalhes do erro", shadowOf(detalhes).getTitle().toString());
        // The technical message is unaccented, unlike the status shown to the user.
        assertTrue(shadowOf(detalhes).getMessage().toString().contains("sem conexao com o servidor de dados"));
        vista("btPrincipal").performClick();
        assertEquals("Procurando atualização", status());
    }
}
