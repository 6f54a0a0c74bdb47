package org.zenmevik.mobile.nucleo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * Download do APK novo, com retomada via HTTP Range.
 *
 * <ul>
 *   <li>o tamanho do manifesto é a referência: parcial maior que ele é lixo,
 *       apaga e recomeça;</li>
 *   <li>o arquivo é conferido pelo sha256 do manifesto; o hash é incremental
 *       (o que já está no parcial é hasheado de novo a cada retomada), e um
 *       servidor que ignore o Range e mande o arquivo inteiro zera o hash e o
 *       parcial;</li>
 *   <li>HTTP 416 apaga o parcial;</li>
 *   <li>o 206 só é aceito se o Content-Range começa no offset pedido e o total,
 *       quando anunciado, casa com o tamanho do app;</li>
 *   <li>o final só existe depois do sha256 conferido (rename atômico do
 *       parcial);</li>
 *   <li>links simbólicos nos nomes do app e do parcial são apagados antes de
 *       abrir;</li>
 *   <li>retentativa: até {@link #TENTATIVAS} tentativas, com as esperas de
 *       {@link #esperas}.</li>
 * </ul>
 */
public final class ApkNovo {
    private static final String PREFIXO = "shinra-";
    private static final String SUFIXO = ".apk";

    /** Tentativas por download (a primeira conta). */
    public static final int TENTATIVAS = 3;

    private final File pasta;
    private final boolean permitirHttp;
    private long[] esperasMs = { 2_000, 5_000, 10_000 };
    private long ultimoAviso;

    /**
     * @param pasta pasta de trabalho do download
     * @param permitirHttp aceita http além de https
     */
    public ApkNovo(File pasta, boolean permitirHttp) {
        this.pasta = pasta;
        this.permitirHttp = permitirHttp;
    }

    /** Substitui as esperas entre tentativas; a última vale para as seguintes. */
    public void esperas(long... milisegundos) {
        // The array is copied, so later changes by the caller do not affect the waits. Null or
        // empty keeps the current waits.
        if (milisegundos != null && milisegundos.length > 0) this.esperasMs = milisegundos.clone();
    }

    /**
     * Nome canônico do arquivo do app para o manifesto: {@code shinra-<código>.apk}.
     */
    public static String nome(Manifesto.App aplicativo) {
        return PREFIXO + aplicativo.versionCode + SUFIXO;
    }

    /** É um nome canônico de APK? */
    public static boolean nomeValido(String nome) {
        if (nome == null || !nome.startsWith(PREFIXO) || !nome.endsWith(SUFIXO)) return false;
        String numero = nome.substring(PREFIXO.length(), nome.length() - SUFIXO.length());
        // Example: "shinra-42.apk" passes. "shinra-.apk" (no digits), "shinra-4a.apk" and anything
        // with 11 or more digits fail.
        if (numero.isEmpty() || numero.length() > 10) return false;
        for (int i = 0; i < numero.length(); i++) {
            if (numero.charAt(i) < '0' || numero.charAt(i) > '9') return false;
        }
        return true;
    }

    /** Caminho de destino do app no manifesto. */
    public File destino(Manifesto.App aplicativo) {
        return new File(pasta, nome(aplicativo));
    }

    /**
     * Limpa a pasta de trabalho: apaga tudo que não é o APK do app atual nem o
     * parcial dele. Falhas ao apagar são ignoradas.
     *
     * @param aplicativo a descrição atual, ou null para apagar tudo
     */
    public void limpar(Manifesto.App aplicativo) {
        File[] itens = pasta.listFiles();
        if (itens == null) return;
        String atual = aplicativo == null ? null : nome(aplicativo);
        for (File item : itens) {
            String nome = item.getName();
            // With aplicativo null, nothing is kept. Non-empty subfolders fail to delete and are
            // left in place.
            boolean mantido = atual != null
                    && (nome.equals(atual) || nome.equals(atual + Caminhos.SUFIXO_PARCIAL));
            if (!mantido) apagar(item.toPath());
        }
    }

    /**
     * Baixa o app do manifesto e confere o sha256.
     *
     * Se o arquivo do tamanho exato já existe com o sha256 certo, não baixa nada.
     *
     * @param aplicativo a descrição do app no manifesto
     * @param ouvinte voz de progresso (e os avisos de tentativa), ou null
     * @param cancelamento aborta (levanta Cancelamento.Cancelado)
     * @return o arquivo do APK, já conferido
     * @throws Baixador.ErroHash o arquivo baixado não casa com o sha256 (apagado)
     * @throws Cancelamento.Cancelado foi cancelado
     * @throws IOException falha de rede ou disco
     */
    public File baixar(
            Manifesto.App aplicativo, Baixador.Ouvinte ouvinte, Cancelamento cancelamento)
            throws IOException {
        URL url = new URL(aplicativo.url);
        Rede.conferirProtocolo(url, permitirHttp);
        // The second isDirectory covers a folder created by someone else between the check and
        // mkdirs.
        if (!pasta.isDirectory() && !pasta.mkdirs() && !pasta.isDirectory()) {
            throw new IOException("nao deu para criar a pasta da atualizacao");
        }
        limpar(aplicativo);
        File destino = destino(aplicativo);
        // A link at the final or partial name is removed, so size, hash and writes act on a
        // regular file in the folder, not on a link target.
        if (Files.isSymbolicLink(destino.toPath())) Files.delete(destino.toPath());
        // Já baixado antes? Vale se o hash confere.
        if (destino.isFile()) {
            if (destino.length() == aplicativo.tamanho) {
                String hash = Hex.sha256(destino, lidos -> !cancelamento.cancelado());
                // A null hash means the cancellation callback stopped the read.
                if (hash == null) throw new Cancelamento.Cancelado();
                if (hash.equals(aplicativo.sha256)) {
                    if (ouvinte != null) ouvinte.progresso(aplicativo.tamanho, aplicativo.tamanho);
                    return destino;
                }
            }
            Files.delete(destino.toPath()); // tamanho ou hash errado; recomeça do zero
        }
        IOException ultimo = null;
        for (int tentativa = 0; tentativa < TENTATIVAS; tentativa++) {
            cancelamento.conferir();
            try {
                return baixarUmaVez(url, aplicativo, destino, ouvinte, cancelamento);
            } catch (Cancelamento.Cancelado erro) {
                throw erro;
            } catch (IOException erro) {
                ultimo = erro;
                // A failure seen while cancellation is set ends the loop as Cancelado instead of
                // waiting and retrying.
                if (cancelamento.cancelado()) throw new Cancelamento.Cancelado();
                if (tentativa + 1 == TENTATIVAS) break;
                // The last wait is reused past the end of the array. With TENTATIVAS 3, only the 2
                // s and 5 s waits run, because the third failure breaks first. The notice
                // truncates, so 2_500 ms shows as "2 s".
                long espera = esperasMs[Math.min(tentativa, esperasMs.length - 1)];
                if (ouvinte != null) {
                    ouvinte.aviso("app: " + ultimo.getMessage()
                            + " (tentando de novo em " + (espera / 1000) + " s)");
                }
                cancelamento.esperar(espera);
            }
        }
        throw ultimo == null ? new IOException("falha no download do app") : ultimo;
    }

    /**
     * Uma tentativa do download. O arquivo final existe só depois do sha256
     * conferido — a atomicidade vem do rename.
     */
    private File baixarUmaVez(
            URL url, Manifesto.App aplicativo, File destino,
            Baixador.Ouvinte ouvinte, Cancelamento cancelamento) throws IOException {
        File parcial = new File(destino.getPath() + Caminhos.SUFIXO_PARCIAL);
        if (Files.isSymbolicLink(parcial.toPath())) Files.delete(parcial.toPath());
        long feito = parcial.isFile() ? parcial.length() : 0;
        if (feito > aplicativo.tamanho) { // parcial maior que o app: é lixo
            Files.delete(parcial.toPath());
            feito = 0;
        }
        MessageDigest hash = Hex.sha256();
        // The digest must cover the whole file, so bytes already in the partial are hashed again
        // before new ones are appended. Without this, a resumed download would never match the
        // manifest sha256.
        if (feito > 0 && !Hex.atualizar(hash, parcial, feito, lidos -> !cancelamento.cancelado())) {
            throw new Cancelamento.Cancelado();
        }
        if (ouvinte != null) ouvinte.progresso(feito, aplicativo.tamanho);
        if (feito < aplicativo.tamanho) {
            feito = transferir(url, aplicativo, parcial, feito, hash, ouvinte, cancelamento);
        }
        // Covers a stream that ended early, and a partial left complete by an earlier attempt,
        // which skips transferir and is only verified.
        if (feito != aplicativo.tamanho) {
            throw new IOException("download do app incompleto ("
                    + feito + " de " + aplicativo.tamanho + " B)");
        }
        String digerido = Hex.hex(hash.digest());
        if (!digerido.equals(aplicativo.sha256)) {
            // A wrong hash deletes the partial, so the next attempt starts from byte zero instead
            // of resuming bad data.
            Files.deleteIfExists(parcial.toPath());
            throw new Baixador.ErroHash("o arquivo do app veio diferente do anunciado"
                    + " (apagado; baixando de novo)");
        }
        // The final name appears only here, after the hash matched. ATOMIC_MOVE fails instead of
        // copying if the filesystem cannot rename atomically.
        Files.move(parcial.toPath(), destino.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        if (ouvinte != null) ouvinte.progresso(aplicativo.tamanho, aplicativo.tamanho);
        return destino;
    }

    /**
     * Baixa os bytes que faltam para o parcial, pedindo Range a partir do
     * offset. Um 200 recomeça do zero (zera o hash e sobrescreve o parcial).
     *
     * @return o tamanho final do parcial
     */
    private long transferir(
            URL url, Manifesto.App aplicativo, File parcial, long offset,
            MessageDigest hash, Baixador.Ouvinte ouvinte, Cancelamento cancelamento)
            throws IOException {
        HttpURLConnection conexao = Rede.abrir(url, permitirHttp);
        cancelamento.registrar(conexao);
        try {
            if (offset > 0) {
                conexao.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int codigo = conexao.getResponseCode();
            Rede.conferirDestino(conexao, permitirHttp);
            boolean anexar;
            // A 206 is accepted only when a Range was sent. A 206 with offset 0 falls through to
            // the generic HTTP error.
            if (codigo == 206 && offset > 0) {
                long[] faixa = Baixador.contentRange(conexao.getHeaderField("Content-Range"));
                // faixa[0] must equal the offset requested. faixa[2] below zero means no total was
                // announced, and that is accepted.
                if (faixa == null || faixa[0] != offset
                        || (faixa[2] >= 0 && faixa[2] != aplicativo.tamanho)) {
                    throw new IOException("Content-Range inesperado no app");
                }
                anexar = true;
            } else if (codigo == 200) {
                // The server ignored Range and is sending the whole file. The hash and offset
                // restart at zero, and anexar=false truncates the partial instead of appending to
                // it.
                if (offset > 0) { // o servidor ignorou o Range: recomeça do zero
                    hash.reset();
                    offset = 0;
                }
                long anunciado = conexao.getContentLengthLong();
                if (anunciado >= 0 && anunciado != aplicativo.tamanho) {
                    throw new IOException("tamanho do app no servidor (" + anunciado
                            + " B) diferente do manifesto");
                }
                anexar = false;
            } else if (codigo == 416) {
                Files.deleteIfExists(parcial.toPath());
                throw new IOException("HTTP 416 no app (parcial descartado)");
            } else {
                throw new IOException("HTTP " + codigo + " no app");
            }
            byte[] chunk = new byte[65536];
            try (InputStream fluxo = conexao.getInputStream();
                    FileOutputStream arquivo = new FileOutputStream(parcial, anexar)) {
                while (true) {
                    int lidos = fluxo.read(chunk);
                    if (lidos < 0) break;
                    cancelamento.conferir();
                    if (lidos == 0) continue;
                    offset += lidos;
                    // The size check runs before the write, so the partial never grows past
                    // tamanho. Example: with tamanho 1000 and offset 990, a read of 20 bytes is
                    // rejected.
                    if (offset > aplicativo.tamanho) {
                        throw new IOException("o servidor mandou mais que o tamanho do app");
                    }
                    arquivo.write(chunk, 0, lidos);
                    hash.update(chunk, 0, lidos);
                    avisar(offset, aplicativo.tamanho, ouvinte);
                }
                arquivo.flush();
                // The data reaches disk before the partial can be renamed to the final name.
                arquivo.getFD().sync();
            }
            return offset;
        } catch (IOException erro) {
            // A read that breaks while cancellation is set is reported as Cancelado, not as a
            // network error, so baixar does not retry it.
            if (cancelamento.cancelado()) throw new Cancelamento.Cancelado();
            throw erro;
        } finally {
            cancelamento.soltar(conexao);
            conexao.disconnect();
        }
    }

    private void avisar(long feito, long total, Baixador.Ouvinte ouvinte) {
        if (ouvinte == null) return;
        long agora = System.currentTimeMillis();
        // At most one progress call every 200 ms. ultimoAviso starts at 0, so the first call
        // always fires, and baixarUmaVez reports 100% itself at the end.
        if (agora - ultimoAviso >= 200) {
            ultimoAviso = agora;
            ouvinte.progresso(feito, total);
        }
    }

    private static void apagar(Path alvo) {
        try {
            Files.deleteIfExists(alvo);
        } catch (IOException ignorada) {
            // fica para a próxima limpeza
        }
    }
}
