package org.zenmevik.mobile.nucleo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.zenmevik.mobile.nucleo.Manifesto.Arquivo;

/**
 * Baixa a lista de arquivos do manifesto pra dentro da pasta, em paralelo, retomando de onde parou
 * e conferindo cada arquivo pelo hash.
 *
 * <p>Retomar: se existe <code>nome.parcial</code>, enviamos um HTTP Range pedindo só os bytes que
 * faltam. Se vier 206, anexamos; se vier 200 (o servidor ignorou o Range), recomeçamos do zero. O
 * hash dos bytes que já estavam no disco é calculado primeiro e os bytes novos entram em cima dele.
 * Se o hash não bate, o .parcial é descartado e baixado de novo.
 *
 * <p>Antes de abrir o arquivo, qualquer link simbólico no .parcial ou no destino é apagado.
 */
public final class Baixador {

    /**
     * Callbacks come from the calling thread at the start and end of baixar(), and from the worker
     * threads in between. progresso() may be reached from any worker, at most once every 200 ms.
     */
    public interface Ouvinte {
        void progresso(long baixados, long total);

        void aviso(String texto);
    }

    /**
     * Deu o sha256 errado no arquivo baixado. O .parcial já foi apagado, então dá pra tentar de novo.
     */
    public static final class ErroHash extends IOException {
        private static final long serialVersionUID = 1L;

        public ErroHash(final String mensagem) {
            super(mensagem);
        }
    }

    /** Quantas vezes tentamos o mesmo arquivo antes de desistir. */
    public static final int TENTATIVAS = 3;

    /** Pausas entre as tentativas. Sobe um pouco a cada vez. */
    private long[] esperasMs = new long[] {2000L, 5000L, 10000L};

    private final URL urlManifesto;
    private final File raiz;
    private final Indice idx;
    private final boolean permitirHttp;
    private final int paralelos;

    private final AtomicLong ultimoAviso = new AtomicLong();
    private final AtomicLong ultimaGravacao = new AtomicLong();

    /**
     * @param pasta    onde os arquivos moram
     * @param idx      o índice, atualizado conforme cada arquivo termina
     * @param paralelos quantos baixando ao mesmo tempo (mínimo 1, máximo 8)
     */
    public Baixador(final URL urlManifesto, final File pasta, final Indice idx,
            final boolean permitirHttp, final int paralelos) throws IOException {
        Rede.conferirProtocolo(urlManifesto, permitirHttp);
        this.urlManifesto = urlManifesto;
        this.raiz = Caminhos.raiz(pasta);
        this.idx = idx;
        this.permitirHttp = permitirHttp;
        // Example: 0 becomes 1 and 20 becomes 8, so the pool always has between 1 and 8 threads.
        this.paralelos = Math.max(1, Math.min(paralelos, 8));
    }

    /** Troca a sequência de pausas entre tentativas. */
    public void esperas(final long... valoresMs) {
        if (valoresMs != null && valoresMs.length > 0) {
            // Copied so later changes to the caller's array don't alter the pauses. A null or
            // empty call keeps the current sequence.
            esperasMs = valoresMs.clone();
        }
    }

    public void baixar(final List<Arquivo> arquivos, final Ouvinte ouvinte, final Cancelamento cancelamento)
            throws IOException {
        long total = 0;
        long baixados = 0;
        for (final Arquivo a : arquivos) {
            total += a.tamanho;
            // Bytes already on disk from earlier runs go into the starting count, so the progress
            // bar resumes instead of restarting at zero.
            baixados += Conferencia.tamanhoParcial(Caminhos.resolver(raiz, a.caminho), a.tamanho);
        }
        final long tamanhoTotal = total;
        final AtomicLong feito = new AtomicLong(baixados);
        // Cancelamento interno: derruba as demais tarefas assim que uma falha, sem marcar como
        // cancelado o pedido de quem chamou o baixar().
        final Cancelamento interno = new Cancelamento();
        if (ouvinte != null) {
            ouvinte.progresso(baixados, total);
        }
        final ExecutorService executor = Executors.newFixedThreadPool(paralelos,
                new ThreadFactory() {
                    private final AtomicInteger conta = new AtomicInteger();

                    @Override
                    public Thread newThread(final Runnable r) {
                        final Thread t = new Thread(r, "baixador-" + conta.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        final List<Future<?>> tarefas = new ArrayList<>(arquivos.size());
        for (final Arquivo a : arquivos) {
            tarefas.add(executor.submit(() -> {
                // Tasks still queued after a failure or a cancel return here without touching the
                // disk.
                if (interno.cancelado() || cancelamento.cancelado()) {
                    return null;
                }
                baixarComTentativas(a, tamanhoTotal, feito, ouvinte, cancelamento, interno);
                return null;
            }));
        }
        // Only stops new submissions. Tasks already queued still run, and the check above makes
        // them return early.
        executor.shutdown();

        IOException erro = null;
        try {
            // Polls every 200 ms. The caller's cancel is passed on to interno, which disconnects
            // the open connections. The first error found also cancels interno so the other tasks
            // stop.
            while (!executor.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                if (cancelamento.cancelado()) {
                    interno.cancelar();
                }
                if (erro == null) {
                    erro = primeiroErro(tarefas);
                }
                if (erro != null) {
                    interno.cancelar();
                }
            }
        } catch (final InterruptedException e) {
            // The calling thread was interrupted. Stop everything, keep the interrupt flag set,
            // and report it as a cancel.
            interno.cancelar();
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            throw new Cancelamento.Cancelado();
        }
        // Tasks that failed after the last poll are checked once more.
        if (erro == null) {
            erro = primeiroErro(tarefas);
        }
        // O índice é gravado em rajadas (pra não tocar o disco para cada arquivo), então sempre sobra
        // uma cauda desatualizada. Essa cauda só é gravada aqui.
        try {
            // Runs even after an error or a cancel, so files that did finish stay in the index.
            // Its own error is reported only when nothing failed before.
            idx.gravar();
        } catch (final IOException e) {
            if (erro == null) {
                erro = e;
            }
        }
        if (ouvinte != null) {
            ouvinte.progresso(feito.get(), tamanhoTotal);
        }
        // The caller's cancel wins over any download error.
        if (cancelamento.cancelado()) {
            throw new Cancelamento.Cancelado();
        }
        if (erro != null) {
            throw erro;
        }
    }

    /**
     * Looks only at finished tasks, in list order, not in the order they failed. Cancelado never
     * counts as an error. Any other non-IOException is wrapped.
     */
    private static IOException primeiroErro(final List<Future<?>> tarefas) {
        for (final Future<?> t : tarefas) {
            if (!t.isDone()) {
                continue;
            }
            try {
                t.get();
            } catch (final ExecutionException e) {
                final Throwable causa = e.getCause();
                if (!(causa instanceof Cancelamento.Cancelado)) {
                    return causa instanceof IOException
                            ? (IOException) causa
                            : new IOException("erro interno: " + causa, causa);
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Cancelamento.Cancelado();
            } catch (final CancellationException e) {
                // tarefa cancelada: não conta como erro
            }
        }
        return null;
    }

    /**
     * Tenta o mesmo arquivo até {@link #TENTATIVAS} vezes, com pausas crescentes entre elas.
     *
     * <p>Cada tentativa retoma do .parcial, então não se perde o que já entrou.
     */
    private void baixarComTentativas(final Arquivo a, final long tamanhoTotal,
            final AtomicLong feito, final Ouvinte ouvinte,
            final Cancelamento cancelamento, final Cancelamento interno) throws IOException {
        IOException ultimo = null;
        // With TENTATIVAS = 3 there are up to 3 attempts and 2 pauses. With the default sequence
        // those pauses are 2000 ms and then 5000 ms.
        for (int tentativa = 0; tentativa < TENTATIVAS; tentativa++) {
            cancelamento.conferir();
            interno.conferir();
            try {
                baixarUm(a, tamanhoTotal, feito, ouvinte, cancelamento, interno);
                return;
            } catch (final Cancelamento.Cancelado e) {
                // Cancelamento não é falha: nada de tentar de novo.
                throw e;
            } catch (final IOException e) {
                ultimo = e;
            }
            if (cancelamento.cancelado() || interno.cancelado()) {
                throw new Cancelamento.Cancelado();
            }
            if (tentativa + 1 >= TENTATIVAS) {
                break;
            }
            // The index is clamped to the last entry. With esperas(1000), every pause is 1000 ms.
            final long espera = esperasMs[Math.min(tentativa, esperasMs.length - 1)];
            if (ouvinte != null) {
                ouvinte.aviso(a.caminho + ": " + ultimo.getMessage()
                        + " (tentando de novo em " + (espera / 1000L) + " s)");
            }
            // Waits on interno. The caller's cancel reaches it through the polling loop in
            // baixar(), which cancels interno within about 200 ms.
            interno.esperar(espera);
            cancelamento.conferir();
        }
        throw ultimo != null ? ultimo : new IOException("falha em " + a.caminho);
    }

    private void baixarUm(final Arquivo a, final long tamanhoTotal, final AtomicLong feito,
            final Ouvinte ouvinte, final Cancelamento cancelamento,
            final Cancelamento interno) throws IOException {
        final File destino = Caminhos.resolver(raiz, a.caminho);
        // Complementar: nunca vale a pena sobrescrever algo que a pessoa já tem.
        if (a.soSeFaltar && destino.exists()) {
            return;
        }
        final File paiDestino = destino.getParentFile();
        // mkdirs() may return false because another worker just created the same folder, so
        // isDirectory() is checked again.
        if (paiDestino != null && !paiDestino.isDirectory() && !paiDestino.mkdirs()
                && !paiDestino.isDirectory()) {
            throw new IOException("nao deu para criar a pasta de " + a.caminho);
        }
        final File parcial = new File(destino.getPath() + Caminhos.SUFIXO_PARCIAL);

        // Um link simbólico aqui poderia desviar a escrita pra fora da pasta de dados; apaga antes de usar.
        if (Files.isSymbolicLink(parcial.toPath())) {
            Files.delete(parcial.toPath());
        }
        if (Files.isSymbolicLink(destino.toPath())) {
            Files.delete(destino.toPath());
        }

        long jaTem = parcial.isFile() ? parcial.length() : 0L;
        // A partial file larger than the expected size can't be a prefix of it, so it is discarded
        // and the download starts over.
        if (jaTem > a.tamanho) {
            descartar(parcial, 0L, feito);
            jaTem = 0L;
        }

        final MessageDigest digest = Hex.sha256();
        // The digest must already cover the bytes on disk before new ones are appended. Returning
        // false means a cancel arrived during hashing.
        if (jaTem > 0L
                && !Hex.atualizar(digest, parcial, jaTem,
                    k -> !cancelamento.cancelado() && !interno.cancelado())) {
            throw new Cancelamento.Cancelado();
        }

        // A zero-length file gets an empty .parcial, and its hash is the hash of no bytes.
        if (a.tamanho == 0L) {
            // Arquivo vazio: não dá pra pedir um Range de nada. Só cria o .parcial e segue pra conferência.
            if (!parcial.isFile() && !parcial.createNewFile()) {
                throw new IOException("nao deu para criar " + a.caminho);
            }
        } else if (jaTem < a.tamanho) {
            jaTem = transferir(a, parcial, jaTem, digest, tamanhoTotal, feito, ouvinte, cancelamento, interno);
        }

        // Reached when the server closed the body early. The .parcial keeps what arrived.
        if (jaTem != a.tamanho) {
            // Conexão derrubada no meio: o .parcial continua no disco e a próxima tentativa
            // continua de onde parou.
            throw new IOException("download incompleto em " + a.caminho
                    + " (" + jaTem + " de " + a.tamanho + " B)");
        }
        final String hashFinal = Hex.hex(digest.digest());
        if (!hashFinal.equals(a.sha256)) {
            // Subtracts the discarded bytes from the progress count so they aren't counted twice.
            // ErroHash is an IOException, so baixarComTentativas() retries it.
            descartar(parcial, jaTem, feito);
            throw new ErroHash("sha256 errado em " + a.caminho + " (apagado; baixando de novo)");
        }
        // Checked again because another process or worker may have created the destination during
        // the download.
        if (a.soSeFaltar && destino.exists()) {
            // O destino apareceu enquanto baixava: mantém o que existe e descarta o .parcial.
            if (!parcial.delete()) {
                parcial.deleteOnExit();
            }
            return;
        }
        // ATOMIC_MOVE means the destination is either the old file or the complete new one. On a
        // filesystem without atomic moves, Files.move throws instead.
        Files.move(parcial.toPath(), destino.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        if (!a.soSeFaltar) {
            // Arquivos soSeFaltar ficam fora do índice.
            idx.put(a.caminho, destino.length(), destino.lastModified(), hashFinal);
        }
        // Grava o índice no máximo a cada 2 s, pra não perder o progresso se o app for encerrado
        // no meio do download.
        final long agora = System.currentTimeMillis();
        final long anterior = ultimaGravacao.get();
        // The compareAndSet lets only one worker write in each 2 s window. The others skip the
        // write.
        if (agora - anterior >= 2000L && ultimaGravacao.compareAndSet(anterior, agora)) {
            try {
                idx.gravar();
            } catch (final IOException e) {
                // fica pro final; não vale derrubar o download por causa disso
            }
        }
    }

    /**
     * Baixa o trecho que faltava do arquivo e vai atualizando o <code>digest</code> enquanto grava. O
     * <code>digest</code> já vem inicializado (e, se retomou, com os bytes que já estavam salvos).
     */
    private long transferir(final Arquivo a, final File parcial, long jaTem,
            final MessageDigest digest, final long tamanhoTotal, final AtomicLong feito,
            final Ouvinte ouvinte, final Cancelamento cancelamento, final Cancelamento interno)
            throws IOException {
        final HttpURLConnection con = Rede.abrir(Manifesto.urlDoArquivo(urlManifesto, a), permitirHttp);
        // Registered with both so that either cancel disconnects it. If the second registration
        // throws, the connection is already disconnected and the first one is released.
        cancelamento.registrar(con);
        try {
            interno.registrar(con);
        } catch (final Cancelamento.Cancelado e) {
            // O finally abaixo ainda não cobre este trecho: solta o primeiro registro aqui.
            cancelamento.soltar(con);
            throw e;
        }
        try {
            if (jaTem > 0L) {
                // Example: with 1000 bytes on disk the header is "bytes=1000-".
                con.setRequestProperty("Range", "bytes=" + jaTem + "-");
            }
            final int status = con.getResponseCode();
            // Confere o destino da conexão antes de ler qualquer byte do corpo.
            Rede.conferirDestino(con, permitirHttp);
            final boolean anexar;
            if (status == HttpURLConnection.HTTP_PARTIAL && jaTem > 0L) {
                final long[] faixa = contentRange(con.getHeaderField("Content-Range"));
                // The range must start exactly at jaTem, and the total, when known, must match the
                // manifest. Example: jaTem=1000 with tamanho=5000 expects "bytes 1000-4999/5000".
                if (faixa == null || faixa[0] != jaTem
                        || (faixa[2] >= 0L && faixa[2] != a.tamanho)) {
                    throw new IOException("Content-Range inesperado em " + a.caminho);
                }
                anexar = true;
            } else if (status == HttpURLConnection.HTTP_OK) {
                // A 200 reply means the server sent the whole body. The .parcial is deleted at once,
                // with its bytes dropped from progress and from the digest, so a failure before the
                // body is written leaves nothing to count again. A 206 with nothing requested falls
                // through to the generic error.
                anexar = false;
                if (jaTem > 0L) {
                    descartar(parcial, jaTem, feito);
                    jaTem = 0L;
                    digest.reset();
                }
                // Content-Length desconhecido (-1) passa; conhecido tem de bater com o manifesto.
                final long length = con.getContentLengthLong();
                if (length >= 0L && length != a.tamanho) {
                    throw new IOException("tamanho no servidor (" + length
                            + " B) diferente do manifesto em " + a.caminho);
                }
            } else if (status == 416) {
                // O servidor recusou o Range: apaga o .parcial pra próxima tentativa recomeçar do zero.
                descartar(parcial, jaTem, feito);
                throw new IOException("HTTP 416 em " + a.caminho + " (parcial descartado)");
            } else {
                throw new IOException("HTTP " + status + " em " + a.caminho);
            }
            final byte[] buf = new byte[65536];
            try (InputStream in = con.getInputStream();
                    FileOutputStream out = new FileOutputStream(parcial, anexar)) {
                int lido;
                while ((lido = in.read(buf)) >= 0) {
                    cancelamento.conferir();
                    interno.conferir();
                    // A read returning zero bytes is skipped and does not count as progress.
                    if (lido == 0) {
                        continue;
                    }
                    jaTem += lido;
                    // Checked before writing, so the .parcial never grows past the size in the
                    // manifest.
                    if (jaTem > a.tamanho) {
                        throw new IOException("o servidor mandou mais que o tamanho de " + a.caminho);
                    }
                    out.write(buf, 0, lido);
                    digest.update(buf, 0, lido);
                    avisar(feito.addAndGet(lido), tamanhoTotal, ouvinte);
                }
                // Força a ida até o disco; senão, num encerramento brusco, o .parcial pode voltar
                // com bytes que nunca chegaram a ser gravados.
                out.flush();
                out.getFD().sync();
            }
            return jaTem;
        } catch (final IOException e) {
            // A read broken by cancelar()'s disconnect becomes Cancelado, so it isn't retried as a
            // network failure.
            if (cancelamento.cancelado() || interno.cancelado()) {
                throw new Cancelamento.Cancelado();
            }
            throw e;
        } finally {
            cancelamento.soltar(con);
            interno.soltar(con);
            con.disconnect();
        }
    }

    /**
     * Progress is reduced only after the delete succeeds or the file is already gone.
     */
    private void descartar(final File parcial, final long bytesARetirar,
            final AtomicLong feito) throws IOException {
        if (parcial.exists() && !parcial.delete()) {
            throw new IOException("nao deu para apagar " + parcial.getName());
        }
        feito.addAndGet(-bytesARetirar);
    }

    private void avisar(final long feito, final long total, final Ouvinte ouvinte) {
        if (ouvinte == null) {
            return;
        }
        final long agora = System.currentTimeMillis();
        final long anterior = ultimoAviso.get();
        // Without this throttle, several workers would report on every 64 KiB buffer. Workers that
        // lose the compareAndSet skip their update.
        if (agora - anterior >= 200L && ultimoAviso.compareAndSet(anterior, agora)) {
            ouvinte.progresso(feito, total);
        }
    }

    /** {início, fim (inclusivo), total ou -1 se o servidor não souber}, ou <code>null</code>. */
    static long[] contentRange(final String cabecalho) {
        if (cabecalho == null) {
            return null;
        }
        final String v = cabecalho.trim();
        // "bytes <inicio>-<fim>/<total>" ou "bytes <inicio>-<fim>/*"
        if (!v.startsWith("bytes ")) {
            return null;
        }
        try {
            final String resto = v.substring(6).trim();
            final int barra = resto.indexOf('/');
            final int traco = resto.indexOf('-');
            if (barra < 0 || traco < 0 || traco > barra) {
                return null;
            }
            final long inicio = Long.parseLong(resto.substring(0, traco).trim());
            final long fim = Long.parseLong(resto.substring(traco + 1, barra).trim());
            final String total = resto.substring(barra + 1).trim();
            final long tamanho = total.equals("*") ? -1L : Long.parseLong(total);
            return new long[] {inicio, fim, tamanho};
        } catch (final NumberFormatException e) {
            return null;
        }
    }
}
