/*
 * Robolectric tests that run LancadorActivity against a ServidorDados publishing a temporary APK
 * as versionCode 2, versionName "0.2.0-beta". They check the update button, the installer intent,
 * how AtualizacaoProvider serves the cached APK, the forced-update screen and the refusal of a
 * changed APK. opcoes runs inside subir, before each test body, and reads the minimo and apk
 * fields. So a test that changes minimo must call parar() and subir() again, and only the rebuilt
 * server sees the new value.
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zenmevik.mobile.host.Hospedeiro;
import org.zenmevik.mobile.host.ServidorDados;

/** Job 6 (the app update) and job 7 (the APK served to the installer). */
@RunWith(RobolectricTestRunner.class)
public class AtualizacaoAppTest extends LancadorBase {

    /**
     * Read only by opcoes; the value set in a test body reaches the server after parar() and
     * subir().
     */
    private int minimo = 1;
    private File apk;

    @Override
    protected void opcoes(ServidorDados.Opcoes op) throws Exception {
        // A new temp file on each subir, so every test starts from the "versao 2" bytes even after
        // hashErradoNaoInstala rewrites it.
        apk = File.createTempFile("novo", ".apk");
        Files.write(apk.toPath(), "o APK da versao 2".getBytes());
        op.apk = apk;
        op.versionCode = 2;
        op.versionName = "0.2.0-beta";
        op.minimo = minimo;
    }

    @Test
    public void baixaOApkEAbreOInstalador() throws Exception {
        abrir(false);
        esperar("Tudo pronto");
        // The hyphen in versionName shows as a space, and the 17-byte APK ("o APK da versao 2")
        // comes out as 0 KB.
        assertEquals("Atualizar o app (0.2.0 beta · 0 KB)", texto("btAtualizarApp"));
        vista("btAtualizarApp").performClick();
        // The click only starts the download; this polls, with the 20_000 budget given to
        // Hospedeiro.rodar, until an activity start is recorded.
        assertTrue(Hospedeiro.rodar(20_000, () -> shadowOf(a).peekNextStartedActivity() != null));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The installer gets a content URI, so it needs this read grant to open the provider's
        // file.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = i.getData();
        assertEquals("content://org.zenmevik.mobile.atualizacao/app/shinra-2.apk", uri.toString());
        // The APK is kept under cache/atualizacao, named from versionCode 2, and served from
        // there.
        assertTrue(new File(a.getCacheDir(), "atualizacao/shinra-2.apk").isFile());

        // Job 7: the installer reads it.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // What the installer reads is byte for byte the server's APK.
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        // Installers learn name and size from this query; SIZE must match the file on disk.
        try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("shinra-2.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void provedorSoLeNomesDoApk() throws Exception {
        AtualizacaoProvider p = Robolectric.setupContentProvider(AtualizacaoProvider.class);
        File pasta = AtualizacaoProvider.pasta(p.getContext());
        pasta.mkdirs();
        Files.write(new File(pasta, "shinra-2.apk").toPath(), new byte[] {1});
        Files.write(new File(pasta, "outro.apk").toPath(), new byte[] {1});
        String base = "content://org.zenmevik.mobile.atualizacao/app/";
        // Only this name opens, and only for reading: "w", "rw" and another .apk in the same
        // folder are refused even though that file exists.
        assertNotNull(p.openFile(Uri.parse(base + "shinra-2.apk"), "r"));
        recusado(p, base + "shinra-2.apk", "w");
        recusado(p, base + "shinra-2.apk", "rw");
        recusado(p, base + "outro.apk", "r");
        // The other name gets no metadata either.
        assertNull(p.query(Uri.parse(base + "outro.apk"), null, null, null, null));
    }

    @Test
    public void versaoForcadaSoOfereceAtualizar() throws Exception {
        // The minimum is raised to the published version 2; the restart makes the new server use
        // it.
        minimo = 2;
        parar();
        subir();
        abrir(false);
        esperar("Atualize o app");
        assertEquals("Baixar a 0.2.0 beta", texto("btPrincipal"));
        assertEquals(View.GONE, vista("btAtualizarApp").getVisibility());
        // Only two requests reach the server, so nothing past them is fetched once an update is
        // forced.
        assertEquals(2, servidor.pedidos.size());
    }

    @Test
    public void hashErradoNaoInstala() throws Exception {
        abrir(false);
        esperar("Tudo pronto");
        // The server's file changes after it was published: same size, other bytes.
        Files.write(apk.toPath(), "o APK da versao 3".getBytes());
        vista("btAtualizarApp").performClick();
        assertTrue(Hospedeiro.rodar(20_000,
                () -> texto("tvAviso").equals("O download do app parou. Toque no botão para continuar.")));
        // No installer intent is sent for the rejected file.
        assertNull(shadowOf(a).getNextStartedActivity());
        // After the failure the button no longer shows a size.
        assertEquals("Atualizar o app (0.2.0 beta)", texto("btAtualizarApp"));
    }
}
