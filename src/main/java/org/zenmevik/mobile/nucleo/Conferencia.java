package org.zenmevik.mobile.nucleo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenmevik.mobile.nucleo.Manifesto.Arquivo;

/**
 * Confere os arquivos do jogo contra o manifesto: tamanho certo e o sha256 (do índice, quando o
 * arquivo não mudou de tamanho nem de data, ou calculado agora).
 */
public final class Conferencia {

    /** Progresso da conferência, em bytes; pode vir de qualquer thread. */
    public interface Progresso {
        void progresso(long feitos, long total);
    }

    /** O que está bom e o que falta baixar. */
    public static final class Resultado {
        /** As linhas do manifesto que faltam (ou estão erradas), na ordem do manifesto. */
        public final List<Arquivo> faltando;
        public final int arquivosOk;
        /** Soma dos tamanhos de {@link #faltando}. */
        public final long bytesFaltando;
        /** {@link #bytesFaltando} menos o que os .parcial já têm. */
        public final long bytesABaixar;

        Resultado(List<Arquivo> faltando, int arquivosOk, long bytesFaltando, long bytesABaixar) {
            this.faltando = Collections.unmodifiableList(faltando);
            this.arquivosOk = arquivosOk;
            this.bytesFaltando = bytesFaltando;
            this.bytesABaixar = bytesABaixar;
        }

        public boolean completo() {
            return faltando.isEmpty();
        }
    }

    private Conferencia() {
    }

    /**
     * Confere cada arquivo do manifesto sob a pasta de dados. Os hashes calculados agora entram no
     * índice (quem chama grava).
     *
     * @param progresso ou null
     * @throws Cancelamento.Cancelado se cancelado no meio
     */
    public static Resultado conferir(Manifesto m, File dados, Indice indice, Progresso progresso,
            Cancelamento cancelamento) throws IOException {
        File raiz = Caminhos.raiz(dados);
        List<Arquivo> faltando = new ArrayList<>();
        int ok = 0;
        long bytesFaltando = 0;
        long bytesABaixar = 0;
        long feitos = 0;
        long[] ultimoAviso = {0L};
        for (Arquivo a : m.arquivos) {
            cancelamento.conferir();
            File f = Caminhos.resolver(raiz, a.caminho);
            long mtime = f.lastModified();
            boolean bom;
            if (a.soSeFaltar) {
                // Complementar: o que a pessoa já tem fica, seja o que for (e fora do índice).
                bom = f.exists();
            } else if (!f.isFile() || f.length() != a.tamanho) {
                bom = false;
            } else if (indice.confere(a.caminho, a.tamanho, mtime, a.sha256)) {
                bom = true;
            } else {
                long antes = feitos;
                String hash = Hex.sha256(f, lidos -> {
                    avisar(progresso, antes + lidos, m.totalBytes, ultimoAviso, false);
                    return !cancelamento.cancelado();
                });
                if (hash == null) {
                    throw new Cancelamento.Cancelado();
                }
                bom = hash.equals(a.sha256);
                if (bom) {
                    indice.put(a.caminho, a.tamanho, mtime, hash);
                }
            }
            feitos += a.tamanho;
            avisar(progresso, feitos, m.totalBytes, ultimoAviso, false);
            if (bom) {
                ok++;
            } else {
                faltando.add(a);
                bytesFaltando += a.tamanho;
                bytesABaixar += a.tamanho - tamanhoParcial(f, a.tamanho);
            }
        }
        avisar(progresso, feitos, m.totalBytes, ultimoAviso, true);
        return new Resultado(faltando, ok, bytesFaltando, bytesABaixar);
    }

    /** Quanto o .parcial do destino já tem; 0 se não existe ou passa do tamanho (vai ser descartado). */
    public static long tamanhoParcial(File destino, long tamanho) {
        File parcial = new File(destino.getPath() + Caminhos.SUFIXO_PARCIAL);
        long n = parcial.isFile() ? parcial.length() : 0L;
        return n > tamanho ? 0L : n;
    }

    // No máximo um aviso a cada 100 ms, e sempre o último.
    private static void avisar(Progresso p, long feitos, long total, long[] ultimo, boolean forcar) {
        long agora = System.currentTimeMillis();
        if (p != null && (forcar || agora - ultimo[0] >= 100L)) {
            ultimo[0] = agora;
            p.progresso(feitos, total);
        }
    }
}
