package org.zenmevik.mobile.nucleo;

import java.io.File;
import java.io.IOException;

/**
 * Valida caminhos relativos à pasta de dados antes de qualquer uso.
 *
 * "dir/../../outro" passa em "não começa com /" mas escapa da pasta. Por isso validamos pedaço a
 * pedaço.
 */
public final class Caminhos {

    private Caminhos() {}

    public static final String SUFIXO_PARCIAL = ".parcial";

    /** Tamanho máximo do caminho inteiro. */
    public static final int TAMANHO_MAXIMO = 240;

    public static final int PEDACO_MAXIMO = 120;

    /**
     * @return <code>null</code> se o caminho é seguro, ou o motivo da recusa.
     */
    public static String motivoRecusa(final String caminho) {
        // Null and empty are both refused, so callers never get a File for the data folder itself.
        if (caminho == null || caminho.isEmpty()) {
            return "caminho vazio";
        }
        if (caminho.length() > TAMANHO_MAXIMO) {
            return "caminho comprido demais";
        }
        if (caminho.charAt(0) == '/') {
            return "caminho absoluto";
        }
        if (caminho.endsWith("/")) {
            return "caminho termina em barra";
        }
        // Only ASCII letters, digits and . _ - + / are accepted.
        for (int i = 0; i < caminho.length(); i++) {
            final char c = caminho.charAt(i);
            final boolean permitido = (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' || c == '+' || c == '/';
            if (!permitido) {
                // Cobre barra invertida (separador do Windows), NUL, controle e qualquer não-ASCII.
                return "caractere nao aceito no caminho (codigo " + (int) c + ")";
            }
        }
        // The -1 keeps empty pieces, so "a//b" is refused instead of collapsing to "a/b".
        for (final String pedaco : caminho.split("/", -1)) {
            if (pedaco.isEmpty()) {
                return "pedaco vazio no caminho";
            }
            if (pedaco.equals(".") || pedaco.equals("..")) {
                return "'.' ou '..' no caminho";
            }
            // Also refuses hidden names such as ".config", in addition to "." and "..".
            if (pedaco.charAt(0) == '.') {
                return "pedaco comecando com ponto";
            }
            if (pedaco.length() > PEDACO_MAXIMO) {
                return "pedaco comprido demais";
            }
        }
        // Nomes reservados: o sufixo dos downloads parciais e a pasta de relatórios.
        if (caminho.endsWith(SUFIXO_PARCIAL)) {
            return "nome reservado (" + SUFIXO_PARCIAL + ")";
        }
        // Case-insensitive, so "Relatorios/x" is refused too.
        if (caminho.split("/", -1)[0].equalsIgnoreCase("relatorios")) {
            return "pasta reservada (relatorios)";
        }
        return null;
    }

    /**
     * Resolve um caminho relativo validado contra a pasta de dados, com checagem de escape após
     * <code>getCanonicalPath()</code> (que resolve links simbólicos).
     */
    public static File resolver(final File raiz, final String caminho) throws IOException {
        final String motivo = motivoRecusa(caminho);
        if (motivo != null) {
            throw new IOException("caminho recusado '" + seguro(caminho) + "': " + motivo);
        }
        final File alvo = new File(raiz, caminho);
        // Precondition: raiz must already be canonical, as returned by raiz(). Otherwise the
        // prefix comparison below is unreliable.
        final String canonicoRaiz = raiz.getPath();
        final String canonicoAlvo = alvo.getCanonicalPath();
        // The separator is appended so that a sibling such as "/dados2" doesn't match a root of
        // "/dados".
        if (!canonicoAlvo.startsWith(canonicoRaiz + File.separator)) {
            throw new IOException("caminho recusado '" + seguro(caminho) + "': sai da pasta de dados");
        }
        return new File(canonicoAlvo);
    }

    /** Raiz canônica da pasta de dados, criando se preciso. */
    public static File raiz(final File dados) throws IOException {
        if (!dados.isDirectory() && !dados.mkdirs() && !dados.isDirectory()) {
            throw new IOException("nao deu para criar a pasta de dados " + dados);
        }
        return dados.getCanonicalFile();
    }

    /** Nome limpo pra log/relatório: troca caracteres de controle por '?' e corta em 80. */
    public static String seguro(final String texto) {
        if (texto == null) {
            return "(nulo)";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < texto.length(); i++) {
            // Example: a 100-character text keeps 80 characters followed by "...".
            if (i >= 80) {
                sb.append("...");
                break;
            }
            final char c = texto.charAt(i);
            sb.append(c < 0x20 || c == 0x7f ? '?' : c);
        }
        return sb.toString();
    }

}
