/*
 * Drives the crash-report flow under Robolectric. An error log left in the data folder makes the
 * launcher ask whether to send it, and accepting starts a chooser that wraps an ACTION_SEND whose
 * stream is a content URI of RelatorioProvider. Reading that URI must give a report with the
 * device model, the version and the log text. The second test calls RelatorioProvider directly and
 * checks that it refuses write mode, another authority and a file it does not serve. Helpers such
 * as abrir, dados, controle and recusado are inherited from LancadorBase.
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zenmevik.mobile.host.Hospedeiro;

/** Job 8 (the crash report) and job 9 (the report served to the share target). */
@RunWith(RobolectricTestRunner.class)
public class RelatorioTest extends LancadorBase {

    @Test
    public void perguntaEnviaERelatorioChegaPeloProvedor() throws Exception {
        // The log is written before abrir, so it already exists when the launcher starts.
        File registro = new File(dados(), "relatorios/erro-7.txt");
        registro.getParentFile().mkdirs();
        Files.write(registro.toPath(), "FALHA: segfault em mapa.c:42\n".getBytes(StandardCharsets.UTF_8));
        abrir(false);
        // Hospedeiro.rodar runs main-looper tasks one at a time until a dialog exists or 20 s
        // pass, and returns false on timeout, which fails the assert.
        assertTrue(Hospedeiro.rodar(20_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("O jogo fechou com erro", shadowOf(pergunta).getTitle().toString());
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait only peeks, so it leaves the intent in place for getNextStartedActivity to take
        // below.
        assertTrue(Hospedeiro.rodar(20_000, () -> shadowOf(a).peekNextStartedActivity() != null));
        Intent escolha = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        // Without the read-grant flag the receiving app could not open the content URI.
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.zenmevik.mobile.relatorios", uri.getAuthority());
        String relatorio;
        // Reading through the ContentResolver goes through the provider, as a receiving app would.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            relatorio = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(relatorio, relatorio.contains(Build.MODEL));
        assertTrue(relatorio, relatorio.contains("0.1.0-beta (1)"));
        assertTrue(relatorio, relatorio.contains("FALHA: segfault em mapa.c:42"));

        // Asked once per problem: the next resume does not ask again.
        controle.pause().resume();
        // A condition that never holds drains the looper and then waits out the second; the false
        // result is ignored.
        Hospedeiro.rodar(1_000, () -> false);
        // assertSame shows that no new dialog was built: the latest is still the one answered
        // above.
        assertSame(pergunta, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void provedorRecusaEscritaAutoridadeENomeAlheios() throws Exception {
        // setupContentProvider creates and attaches the provider, so getContext and pasta resolve
        // to its folder.
        RelatorioProvider p = Robolectric.setupContentProvider(RelatorioProvider.class);
        File pasta = RelatorioProvider.pasta(p.getContext());
        pasta.mkdirs();
        // Both files exist, so a refusal can only come from the provider's rules and not from a
        // missing file.
        Files.write(new File(pasta, "relatorio-1.txt").toPath(), new byte[] {1});
        Files.write(new File(pasta, "segredo.txt").toPath(), new byte[] {1});
        // Each case changes one thing from an allowed read: write mode, a foreign authority, or a
        // name the provider does not serve.
        String[][] casos = {
            {"content://org.zenmevik.mobile.relatorios/envio/relatorio-1.txt", "w"},
            {"content://outro.app.relatorios/envio/relatorio-1.txt", "r"},
            {"content://org.zenmevik.mobile.relatorios/envio/segredo.txt", "r"},
        };
        for (String[] caso : casos) {
            recusado(p, caso[0], caso[1]);
        }
        // A query on a refused name gives null instead of a cursor.
        assertNull(p.query(Uri.parse(casos[2][0]), null, null, null, null));
        // The first case's URI opened for reading succeeds, which shows that only the mode was
        // refused.
        p.openFile(Uri.parse(casos[0][0]), "r").close();
    }
}
