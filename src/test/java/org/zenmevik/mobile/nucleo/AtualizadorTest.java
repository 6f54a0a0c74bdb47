/*
 * Tests Atualizador and Manifesto against a running ServidorDados on a free port. A fetch checks
 * the signature with the app's public key, stores mobile.json and its .sig in a fresh state
 * folder, and falls back to that stored copy with a warning once the server is gone. A wrong key
 * raises ErroManifesto and stores nothing, and a manifest older than the stored one is refused and
 * leaves it untouched. Manifesto.ler rejects malformed or mistyped JSON with a message that names
 * the field.
 */
package org.zenmevik.mobile.nucleo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zenmevik.mobile.host.ServidorDados;

/** Job 2: getting the manifest. */
public class AtualizadorTest {

    /**
     * nanoTime gives each test instance its own folder, so no stored manifest carries over between
     * tests.
     */
    private final File estado = new File(System.getProperty("java.io.tmpdir"), "estado-" + System.nanoTime());
    private PublicKey chave;
    private ServidorDados servidor;

    @Before
    public void subir() throws Exception {
        // The first test passes only if this key matches the private key ServidorDados signs with.
        chave = Assinatura.chavePublica(Files.readAllBytes(new File("src/main/assets/manifesto_pub.der").toPath()));
        servidor = novoServidor();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private static ServidorDados novoServidor() throws Exception {
        ServidorDados.Opcoes op = new ServidorDados.Opcoes();
        // Port 0 asks the OS for any free port instead of the one Opcoes reads from
        // lancador.properties.
        op.porta = 0;
        return new ServidorDados(op);
    }

    private Atualizador.Resultado obter(ServidorDados s, PublicKey k) throws Exception {
        // Each call builds a new Atualizador on the same state folder, so a later call sees what
        // an earlier one stored.
        return new Atualizador(new URL(s.urlManifesto()), k, "live", true, estado).obter(new Cancelamento());
    }

    @Test
    public void obtemGuardaECaiNoSalvoSemServidor() throws Exception {
        Atualizador.Resultado r = obter(servidor, chave);
        assertTrue(r.online);
        assertNull(r.aviso);
        // The 4 files and 171 bytes are what the server publishes for its default folder.
        assertEquals(4, r.manifesto.arquivos.size());
        assertEquals(171, r.manifesto.totalBytes);
        assertTrue(new File(estado, "mobile.json").isFile());
        assertTrue(new File(estado, "mobile.json.sig").isFile());

        servidor.parar();
        // The same call with the server down still gives a result: offline, not refused, with the
        // stored manifest, which is matched by its gerado time.
        Atualizador.Resultado salvo = obter(servidor, chave);
        assertFalse(salvo.online);
        assertFalse(salvo.recusado);
        assertTrue(salvo.aviso.startsWith("sem conexao"));
        assertEquals(r.manifesto.gerado, salvo.manifesto.gerado);
    }

    @Test
    public void assinaturaQueNaoConfereERecusada() throws Exception {
        // A fresh 256-bit EC key pair cannot verify the server's signature.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        try {
            obter(servidor, g.generateKeyPair().getPublic());
            fail();
        } catch (ErroManifesto e) {
            assertEquals("a assinatura do manifesto nao confere", e.getMessage());
        }
        assertFalse(new File(estado, "mobile.json").exists());
    }

    @Test
    public void maisAntigoERecusadoEOSalvoFica() throws Exception {
        // The pause makes this server's gerado, truncated to milliseconds, later than the one
        // built in subir.
        Thread.sleep(5);
        ServidorDados novo = novoServidor();
        try {
            obter(novo, chave);
        } finally {
            novo.parar();
        }
        byte[] guardado = Files.readAllBytes(new File(estado, "mobile.json").toPath());
        // The setup server's manifest is older than the stored one, so it is refused and the
        // stored bytes stay identical.
        Atualizador.Resultado r = obter(servidor, chave);
        assertTrue(r.recusado);
        assertFalse(r.online);
        assertTrue(r.aviso, r.aviso.contains("manifesto mais antigo"));
        assertArrayEquals(guardado, Files.readAllBytes(new File(estado, "mobile.json").toPath()));
    }

    @Test
    public void manifestoRuimERecusadoPeloLeitor() throws Exception {
        // The served JSON is fetched directly to serve as the base for the broken variants.
        String bom = new String(org.zenmevik.mobile.nucleo.Rede.baixarPequeno(
                new URL(servidor.urlManifesto()), 1 << 20, true, null), StandardCharsets.UTF_8);
        assertNotNull(Manifesto.ler(bom.getBytes(StandardCharsets.UTF_8), "live", true));
        // Each variant breaks one thing, and the replace targets must match ServidorDados' exact
        // spacing: if they did not, replace would leave the JSON valid and fail() would trip.
        String[][] casos = {
            {bom.substring(0, bom.length() / 2), "JSON invalido"},
            {bom + "{}", "JSON invalido"},
            {bom.replace("\"formato\": 1,", "\"formato\": 1.0,"), "campo 'formato' ausente ou nao inteiro"},
            {bom.replace("\"total_bytes\": 171", "\"total_bytes\": 1e3"), "campo 'total_bytes' ausente ou nao inteiro"},
            {bom.replace("\"sabor\": \"live\",", ""), "campo 'sabor' ausente ou nao texto"},
        };
        for (String[] caso : casos) {
            try {
                Manifesto.ler(caso[0].getBytes(StandardCharsets.UTF_8), "live", true);
                fail(caso[1]);
            } catch (ErroManifesto e) {
                // Only the prefix is compared, so the message may add detail after it.
                assertTrue(e.getMessage(), e.getMessage().startsWith(caso[1]));
            }
        }
    }
}
