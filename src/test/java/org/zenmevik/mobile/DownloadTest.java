/*
 * Robolectric tests of the download stage: a full download from nothing, resuming a .parcial with
 * an HTTP Range request, pausing, asking before using a metered network, a network that becomes
 * metered mid-download, and too little free space. opcoes runs from subir, before each test body.
 * It uses the test name from the TestName rule to decide whether to serve a folder holding one
 * large file. Each test waits on the status text and then checks the files under dados(), the
 * index file and the requests the server recorded.
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.zenmevik.mobile.host.Hospedeiro;
import org.zenmevik.mobile.host.ServidorDados;

/** Job 4: downloading what is missing. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends LancadorBase {

    private File grande;

    @Override
    protected void opcoes(ServidorDados.Opcoes op) throws Exception {
        // Names are matched case-sensitively against "Pausar" and "WiFi"; other tests keep the
        // server's default folder.
        if (nome().contains("Pausar") || nome().contains("WiFi")) {
            // Big enough that the download is still running when Pausar is tapped or the Wi-Fi goes.
            op.pasta = Files.createTempDirectory("jogo").toFile();
            grande = new File(op.pasta, "grande.bin");
            try (RandomAccessFile f = new RandomAccessFile(grande, "rw")) {
                // setLength sizes the file at 48 << 20 = 50,331,648 bytes without writing each
                // byte.
                f.setLength(48L << 20);
            }
        }
    }

    @org.junit.Rule
    public final org.junit.rules.TestName teste = new org.junit.rules.TestName();

    private String nome() {
        return teste.getMethodName();
    }

    @Test
    public void baixaOJogoDoZeroAteTudoPronto() throws Exception {
        abrir(false);
        esperar("Tudo pronto");
        assertTrue(vista("btPrincipal").isEnabled());
        assertEquals("Jogar", texto("btPrincipal"));
        File vila = new File(dados(), "mapas/vila.txt");
        // The downloaded copy must match the example game's file exactly.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/jogo-exemplo/mapas/vila.txt").toPath()),
                Files.readAllBytes(vila.toPath())));
        String indice = new String(Files.readAllBytes(
                new File(RuntimeEnvironment.getApplication().getDir("lancador", 0), "indice.txt").toPath()),
                StandardCharsets.UTF_8);
        // After a full download the index holds four lines.
        assertEquals(4, indice.split("\n").length);
        // The entry stores size 52 and the file's own lastModified, the pair that lets a later
        // check reuse the hash instead of rereading the file.
        assertTrue(indice.contains("mapas/vila.txt\t52\t" + vila.lastModified() + "\t"));
    }

    @Test
    public void retomaOParcialComRange() throws Exception {
        File parcial = new File(dados(), "mapas/vila.txt.parcial");
        parcial.getParentFile().mkdirs();
        byte[] inteiro = Files.readAllBytes(new File("stubs/jogo-exemplo/mapas/vila.txt").toPath());
        // With 10 bytes already in .parcial, the launcher must ask for "bytes=10-" and never for
        // the whole file.
        Files.write(parcial.toPath(), Arrays.copyOf(inteiro, 10));
        abrir(false);
        esperar("Tudo pronto");
        assertTrue(servidor.pedidos.contains("/mapas/vila.txt bytes=10-"));
        assertFalse(servidor.pedidos.contains("/mapas/vila.txt"));
        assertTrue(Arrays.equals(inteiro, Files.readAllBytes(new File(dados(), "mapas/vila.txt").toPath())));
        // The .parcial is gone once the finished file takes its name.
        assertFalse(parcial.exists());
    }

    @Test
    public void pausarParaEOferecerContinuar() throws Exception {
        abrir(false);
        esperar("Baixando o jogo");
        // btCancelar is the pause; afterwards the main button offers Continuar and stays enabled.
        vista("btCancelar").performClick();
        esperar("Download pausado");
        assertEquals("Continuar", texto("btPrincipal"));
        assertTrue(vista("btPrincipal").isEnabled());
        // The unfinished file never appears under its final name.
        assertFalse(new File(dados(), "grande.bin").exists());
    }

    @Test
    public void redeMedidaPerguntaAntesDeBaixar() throws Exception {
        abrir(true);
        assertTrue(Hospedeiro.rodar(20_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usar dados móveis?", org.robolectric.Shadows.shadowOf(pergunta).getTitle().toString());
        assertTrue(status().startsWith("Falta baixar"));
        // Before asking, only the manifest and its signature have been fetched.
        assertEquals(Arrays.asList("/mobile.json", "/mobile.json.sig"), servidor.pedidos.subList(0, 2));
        assertEquals(2, servidor.pedidos.size());
        // Accepting the dialog starts the download on the metered network.
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar("Tudo pronto");
        assertTrue(new File(dados(), "sons/passos.txt").isFile());
    }

    @Test
    public void quedaDoWiFiParaEVoltaAPerguntaComAviso() throws Exception {
        abrir(false);
        esperar("Baixando o jogo");
        // The default network turns metered mid-download.
        Hospedeiro.aparelho(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback vigia : org.robolectric.Shadows.shadowOf(cm).getNetworkCallbacks()) {
            vigia.onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance());
        }
        assertTrue(Hospedeiro.rodar(20_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usar dados móveis?", org.robolectric.Shadows.shadowOf(pergunta).getTitle().toString());
        assertTrue(status().startsWith("Falta baixar"));
        // The interrupted file is still not in place under its final name.
        assertFalse(new File(dados(), "grande.bin").exists());
        // The notice tells why the download stopped while the dialog asks again.
        assertEquals("O Wi-Fi caiu: o download parou para não gastar os seus dados móveis.", texto("tvAviso"));
        pergunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar("Tudo pronto");
        assertTrue(new File(dados(), "grande.bin").isFile());
    }

    @Test
    public void poucoEspacoNaoBaixa() throws Exception {
        // registerStats(path, 100, 100, 100) reports only 100 blocks in total, free and available
        // for the data folder.
        ShadowStatFs.registerStats(dados(), 100, 100, 100);
        abrir(false);
        esperar("Falta espaço no aparelho");
        assertEquals("Tentar de novo", texto("btPrincipal"));
        // Only the manifest and its signature are requested; no game file is fetched.
        assertEquals(2, servidor.pedidos.size());
    }
}
