/*
 * Tests Conferencia.conferir, which checks a data folder against a manifest and returns the files
 * still due along with byte counts. Each test gets its manifest by publishing chosen files with a
 * ServidorDados on a free port and reading the served JSON through Manifesto.ler. The first test
 * has missing, short and altered files found, and shows Indice letting a file with its recorded
 * size and date pass without a hash, even after its content changed. The second shows that
 * so_se_faltar files only need to exist, that .parcial files lower the bytes to download unless
 * they are longer than the file, and that a cancelled Cancelamento stops the check.
 */
package org.zenmevik.mobile.nucleo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.zenmevik.mobile.host.ServidorDados;

/** Job 3: checking the game files against the manifest. */
public class ConferenciaTest {

    /**
     * Each test instance gets a fresh root: origem holds the published files and dados the files
     * being checked.
     */
    private final File tmp = new File(System.getProperty("java.io.tmpdir"), "conf-" + System.nanoTime());
    private final File dados = new File(tmp, "dados");

    /** The manifest that the data server stand-in publishes for these files. */
    private Manifesto manifesto(String soSeFaltar, String... nomesEConteudos) throws Exception {
        ServidorDados.Opcoes op = new ServidorDados.Opcoes();
        op.pasta = new File(tmp, "origem");
        op.porta = 0;
        op.soSeFaltar.add(soSeFaltar);
        // The arguments alternate name and content, so an odd count throws on the missing content.
        for (int i = 0; i < nomesEConteudos.length; i += 2) {
            escrever(new File(op.pasta, nomesEConteudos[i]), nomesEConteudos[i + 1]);
        }
        ServidorDados s = new ServidorDados(op);
        try {
            return Manifesto.ler(Rede.baixarPequeno(new URL(s.urlManifesto()), 1 << 20, true, null), "live", true);
        } finally {
            // The server is stopped in finally once mobile.json has been read, even if parsing
            // fails.
            s.parar();
        }
    }

    private static void escrever(File f, String conteudo) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> caminhos(Conferencia.Resultado r) {
        List<String> l = new ArrayList<>();
        r.faltando.forEach(a -> l.add(a.caminho));
        return l;
    }

    @Test
    public void achaOQueFaltaEOIndicePoupaOHash() throws Exception {
        // Manifest sizes: a.txt 10, d/b.txt 20, d/c.txt 30, e.txt 10, for a total of 70 bytes.
        Manifesto m = manifesto("", "a.txt", "aaaaaaaaaa", "d/b.txt", "bbbbbbbbbbbbbbbbbbbb",
                "d/c.txt", "cccccccccccccccccccccccccccccc", "e.txt", "eeeeeeeeee");
        // a.txt matches, d/b.txt is absent, d/c.txt is short, and e.txt has the right size but
        // other bytes.
        escrever(new File(dados, "a.txt"), "aaaaaaaaaa");
        escrever(new File(dados, "d/c.txt"), "cccccc");
        escrever(new File(dados, "e.txt"), "EEEEEEEEEE");
        File arquivoIndice = new File(tmp, "indice.txt");
        Indice indice = Indice.ler(arquivoIndice);
        long[] ultimo = new long[2];
        Conferencia.Resultado r = Conferencia.conferir(m, dados, indice,
                (feitos, total) -> { ultimo[0] = feitos; ultimo[1] = total; }, new Cancelamento());
        assertFalse(r.completo());
        assertEquals(List.of("d/b.txt", "d/c.txt", "e.txt"), caminhos(r));
        assertEquals(1, r.arquivosOk);
        // Due bytes are 20 + 30 + 10 = 60, and all of them must be downloaded because no .parcial
        // exists.
        assertEquals(60, r.bytesFaltando);
        assertEquals(60, r.bytesABaixar);
        // The last progress call reports 70 of 70, the manifest total, so progress covers every
        // file and not only those due.
        assertEquals(70, ultimo[0]);
        assertEquals(70, ultimo[1]);

        // a.txt changes but keeps its size and date: the index, written and read back, still holds it.
        indice.gravar();
        File a = new File(dados, "a.txt");
        long mtime = a.lastModified();
        escrever(a, "zzzzzzzzzz");
        // Restoring the old modification time leaves size and date as recorded, so only the
        // content differs.
        a.setLastModified(mtime);
        // The index read back from disk trusts a.txt without hashing it, so it still counts as ok.
        Conferencia.Resultado denovo = Conferencia.conferir(m, dados, Indice.ler(arquivoIndice), null, new Cancelamento());
        assertEquals(1, denovo.arquivosOk);
        // Without the index it is hashed, and found changed.
        Conferencia.Resultado semIndice = Conferencia.conferir(m, dados, Indice.ler(new File(tmp, "nada")), null,
                new Cancelamento());
        // An index read from a file that does not exist is empty, so a.txt is hashed and found
        // changed.
        assertEquals(0, semIndice.arquivosOk);
    }

    @Test
    public void soSeFaltarParcialECancelamento() throws Exception {
        // Sizes: opcoes.txt 6, grande.bin 10, outro.bin 5; only opcoes.txt is so_se_faltar.
        Manifesto m = manifesto("opcoes.txt", "opcoes.txt", "padrao", "grande.bin", "0123456789", "outro.bin", "01234");
        Indice indice = Indice.ler(new File(tmp, "indice.txt"));
        // A so_se_faltar file is fine whatever it holds; missing, it is due.
        assertEquals(List.of("grande.bin", "opcoes.txt", "outro.bin"), caminhos(Conferencia.conferir(m, dados, indice,
                null, new Cancelamento())));
        // Once opcoes.txt exists, it is no longer due, even with other content.
        escrever(new File(dados, "opcoes.txt"), "minhas opcoes");
        // A .parcial counts as already there; one longer than the file will be thrown away.
        escrever(new File(dados, "grande.bin.parcial"), "0123");
        // grande.bin.parcial holds 4 of 10 bytes, while outro.bin.parcial holds 10, more than
        // outro.bin's 5.
        escrever(new File(dados, "outro.bin.parcial"), "0123456789");
        Conferencia.Resultado r = Conferencia.conferir(m, dados, indice, null, new Cancelamento());
        assertEquals(List.of("grande.bin", "outro.bin"), caminhos(r));
        // Due: 10 + 5 = 15. To download: 10 - 4 = 6 for grande.bin plus all 5 for outro.bin, whose
        // oversized .parcial is not counted, making 11.
        assertEquals(15, r.bytesFaltando);
        assertEquals(11, r.bytesABaixar);

        // Cancelling before the call makes conferir throw Cancelado instead of returning a result.
        Cancelamento c = new Cancelamento();
        c.cancelar();
        try {
            Conferencia.conferir(m, dados, indice, null, c);
            fail();
        } catch (Cancelamento.Cancelado esperado) {
            assertTrue(c.cancelado());
        }
    }
}
