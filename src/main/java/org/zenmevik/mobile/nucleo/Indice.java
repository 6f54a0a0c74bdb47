package org.zenmevik.mobile.nucleo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache dos hashes já conferidos ({@code indice.txt}): um arquivo com o mesmo tamanho e a mesma
 * data de modificação não é hasheado de novo. Uma linha por arquivo:
 * {@code caminho<TAB>tamanho<TAB>mtime<TAB>sha256}.
 */
public final class Indice {

    private final File arquivo;
    private final Map<String, Entrada> entradas = new ConcurrentHashMap<>();

    private static final class Entrada {
        final long tamanho;
        final long mtime;
        final String sha256;

        Entrada(long tamanho, long mtime, String sha256) {
            this.tamanho = tamanho;
            this.mtime = mtime;
            this.sha256 = sha256;
        }
    }

    private Indice(File arquivo) {
        this.arquivo = arquivo;
    }

    /** Lê o índice; faltando ou ilegível, começa vazio (preso ao mesmo arquivo). */
    public static Indice ler(File arquivo) {
        Indice idx = new Indice(arquivo);
        try {
            for (String linha : Files.readAllLines(arquivo.toPath(), StandardCharsets.UTF_8)) {
                String[] c = linha.split("\t", -1);
                // A line that doesn't parse is dropped; the file is only hashed again.
                if (c.length == 4) {
                    try {
                        idx.put(c[0], Long.parseLong(c[1]), Long.parseLong(c[2]), c[3]);
                    } catch (NumberFormatException e) {
                        // linha estragada
                    }
                }
            }
        } catch (IOException e) {
            // sem índice: tudo é conferido pelo hash
        }
        return idx;
    }

    /** Guarda o hash conferido de um arquivo; pode vir de várias threads ao mesmo tempo. */
    public void put(String caminho, long tamanho, long mtime, String sha256) {
        entradas.put(caminho, new Entrada(tamanho, mtime, sha256));
    }

    /** O índice tem este arquivo, com este tamanho e esta data, com este hash? */
    public boolean confere(String caminho, long tamanho, long mtime, String sha256) {
        Entrada e = entradas.get(caminho);
        return e != null && e.tamanho == tamanho && e.mtime == mtime && e.sha256.equals(sha256);
    }

    /** Grava por escrita atômica. */
    public synchronized void gravar() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Entrada> e : entradas.entrySet()) {
            Entrada v = e.getValue();
            sb.append(e.getKey()).append('\t').append(v.tamanho).append('\t')
              .append(v.mtime).append('\t').append(v.sha256).append('\n');
        }
        Atualizador.gravarAtomico(arquivo, sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
