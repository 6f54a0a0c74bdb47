package org.zenmevik.mobile.nucleo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;

/**
 * Busca o manifesto e a assinatura dele, confere e guarda.
 *
 * <ol>
 *   <li><b>Assinatura:</b> só o {@code mobile.json} cuja assinatura confere
 *       vira manifesto. Os dois arquivos (JSON + assinatura) são gravados
 *       juntos depois de conferidos.</li>
 *   <li><b>Monotonicidade:</b> um manifesto assinado mas mais antigo que o já
 *       conferido é recusado.</li>
 *   <li><b>Fallback:</b> sem rede ou com manifesto novo recusado, volta o
 *       manifesto salvo (conferido de novo pela assinatura), com aviso.</li>
 * </ol>
 *
 * Roda na thread que chama.
 */
public final class Atualizador {
    /** Nome do manifesto na pasta de estado. */
    public static final String NOME_JSON = "mobile.json";
    /** Nome da assinatura dele na pasta de estado. */
    public static final String NOME_SIG = "mobile.json.sig";

    private final URL url;
    private final PublicKey chave;
    private final String sabor;
    private final boolean permitirHttp;
    private final File pastaEstado;

    /**
     * @param url a URL do mobile.json (sem ? nem #)
     * @param chave a chave pública que confere a assinatura
     * @param sabor este aparelho (ver {@link Manifesto#ler})
     * @param permitirHttp aceita http além de https
     * @param pastaEstado onde o par conferido é guardado
     */
    public Atualizador(
            URL url, PublicKey chave, String sabor,
            boolean permitirHttp, File pastaEstado) throws IOException {
        Rede.conferirProtocolo(url, permitirHttp);
        // obter appends "?t=" and ".sig?t=" to the URL text. An existing query or fragment would
        // put ".sig" inside it and produce a second "?".
        if (url.getQuery() != null || url.getRef() != null) {
            throw new MalformedURLException("URL do manifesto nao pode ter ? nem #");
        }
        this.url = url;
        this.chave = chave;
        this.sabor = sabor;
        this.permitirHttp = permitirHttp;
        this.pastaEstado = pastaEstado;
    }

    /** A URL do manifesto. */
    public URL url() {
        return url;
    }

    /**
     * O manifesto que vale, de onde veio e um aviso opcional.
     */
    public static final class Resultado {
        /** O manifesto válido (baixado agora ou o salvo). */
        public final Manifesto manifesto;
        /** true = baixado agora; false = o salvo. */
        public final boolean online;
        /** O aviso (sem conexão / manifesto novo recusado), ou null. */
        public final String aviso;
        /**
         * true se esta rodada recusou um manifesto novo (assinatura que não
         * confere, ilegível ou mais antigo que o conferido) e caiu no salvo.
         * Falta de rede não marca isto.
         */
        public final boolean recusado;

        Resultado(Manifesto manifesto, boolean online, String aviso, boolean recusado) {
            this.manifesto = manifesto;
            this.online = online;
            this.aviso = aviso;
            this.recusado = recusado;
        }
    }

    /**
     * Busca, confere e adota. Falha de rede com manifesto salvo vira
     * {@link Resultado} com aviso; sem salvo, propaga. Manifesto novo recusado
     * com salvo vira {@link Resultado}; sem salvo, propaga o ErroManifesto.
     * {@link Cancelamento.Cancelado} propaga sem fallback.
     */
    public Resultado obter(Cancelamento cancelamento) throws ErroManifesto, IOException {
        byte[] jsonBytes;
        byte[] sigBytes;
        try {
            // O ?t= evita respostas em cache.
            long agora = System.currentTimeMillis();
            // The manifest is capped at Manifesto.BYTES_MAXIMO (4 MiB), as in carregarSalvo. The
            // signature download is capped at Assinatura.BYTES_MAXIMO.
            jsonBytes = Rede.baixarPequeno(
                    new URL(url.toString() + "?t=" + agora),
                    Manifesto.BYTES_MAXIMO, permitirHttp, cancelamento);
            sigBytes = Rede.baixarPequeno(
                    new URL(url.toString() + ".sig?t=" + agora),
                    Assinatura.BYTES_MAXIMO, permitirHttp, cancelamento);
        } catch (Cancelamento.Cancelado corte) {
            throw corte;
        } catch (IOException redeCaiu) {
            Manifesto guardado = carregarSalvo();
            if (guardado == null) {
                throw new IOException("sem conexao com o servidor de dados: "
                        + redeCaiu.getMessage(), redeCaiu);
            }
            return new Resultado(guardado, false,
                    "sem conexao: " + redeCaiu.getMessage(), false);
        }

        Manifesto novo;
        try {
            // The signature is checked before parsing, so unsigned bytes never reach
            // Manifesto.ler.
            if (!Assinatura.confere(chave, jsonBytes, sigBytes)) {
                throw new ErroManifesto("a assinatura do manifesto nao confere");
            }
            novo = Manifesto.ler(jsonBytes, sabor, permitirHttp);
            // Monotonicidade: data igual é aceita; estritamente mais antigo é recusado.
            Manifesto guardado = carregarSalvo();
            if (guardado != null && novo.geradoEm.isBefore(guardado.geradoEm)) {
                throw new ErroManifesto("manifesto mais antigo que o ja conferido ("
                        + novo.gerado + " < " + guardado.gerado + ")");
            }
        } catch (ErroManifesto manifestoRuim) {
            // Manifesto novo recusado: cai no salvo, com o aviso do porquê.
            Manifesto guardado = carregarSalvo();
            if (guardado == null) throw manifestoRuim;
            return new Resultado(guardado, false,
                    "manifesto novo recusado: " + manifestoRuim.getMessage(), true);
        }

        // Only a pair that verified and passed the date check is written. Every refusal above
        // returns before this point.
        salvar(jsonBytes, sigBytes);
        return new Resultado(novo, true, null, false);
    }

    /**
     * O manifesto salvo, se existe e a assinatura ainda confere. Qualquer
     * arquivo faltando, grande demais, ilegível ou não conferido dá null.
     */
    public Manifesto carregarSalvo() {
        File jsonArq = new File(pastaEstado, NOME_JSON);
        File sigArq = new File(pastaEstado, NOME_SIG);
        // Sizes are checked before reading, so an oversized file is never loaded into memory.
        if (!jsonArq.isFile() || !sigArq.isFile()
                || jsonArq.length() > Manifesto.BYTES_MAXIMO
                || sigArq.length() > Assinatura.BYTES_MAXIMO) {
            return null;
        }
        try {
            byte[] jsonBytes = Files.readAllBytes(jsonArq.toPath());
            byte[] sigBytes = Files.readAllBytes(sigArq.toPath());
            if (!Assinatura.confere(chave, jsonBytes, sigBytes)) return null;
            return Manifesto.ler(jsonBytes, sabor, permitirHttp);
        } catch (IOException | ErroManifesto irrecuperavel) {
            return null;
        }
    }

    /** Grava o par conferido por escrita atômica (tmp → sync → rename). */
    private void salvar(byte[] jsonBytes, byte[] sigBytes) throws IOException {
        if (!pastaEstado.isDirectory() && !pastaEstado.mkdirs() && !pastaEstado.isDirectory()) {
            throw new IOException("nao deu para criar " + pastaEstado);
        }
        gravarAtomico(new File(pastaEstado, NOME_JSON), jsonBytes);
        gravarAtomico(new File(pastaEstado, NOME_SIG), sigBytes);
    }

    /**
     * Escrita atômica (grava num .tmp, sync, rename): um corte no meio não
     * deixa o arquivo pela metade no lugar do bom.
     */
    static void gravarAtomico(File arquivo, byte[] conteudo) throws IOException {
        // The .tmp file sits in the same folder, so the rename stays on one filesystem. A .tmp
        // left behind by a cut is truncated on the next write.
        File temporario = new File(arquivo.getPath() + ".tmp");
        try (FileOutputStream saida = new FileOutputStream(temporario)) {
            saida.write(conteudo);
            saida.flush();
            saida.getFD().sync();
        }
        Files.move(temporario.toPath(), arquivo.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
