package org.zenmevik.mobile.nucleo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Rede compartilhada: identificação do app nas requisições e a via de download.
 *
 * <p>Usa {@code Accept-Encoding: identity}, que pede ao servidor para não comprimir.
 */
public final class Rede {

    /** Cabeçalho {@code User-Agent} enviado em toda requisição de rede. */
    public static final String AGENTE = "ShinraLancador/1";

    /** Tempo máximo (ms) para conectar ao servidor. */
    public static final int CONECTAR_MS = 15_000;
    /** Tempo máximo (ms) sem receber nenhum byte. Conta "sem bytes", não a transferência toda. */
    public static final int LER_MS = 30_000;

    /**
     * Utility class with only static methods. It is never instantiated.
     */
    private Rede() {
    }

    /**
     * Confere o protocolo: só {@code https} é aceito, ou {@code http} quando permitido.
     *
     * @param url           endereço alvo.
     * @param permitirHttp  {@code true} também aceita {@code http}.
     * @throws IOException se o protocolo não for aceito.
     */
    public static void conferirProtocolo(URL url, boolean permitirHttp) throws IOException {
        String esquema = url.getProtocol();
        boolean https = "https".equals(esquema);
        if (!https && !(permitirHttp && "http".equals(esquema))) {
            throw new IOException("so HTTPS e aceito (" + esquema + ")");
        }
    }

    /**
     * Abre conexão HTTP com cache desligado, seguindo redirecionamentos e com os cabeçalhos do app.
     *
     * @param url          endereço HTTP ou HTTPS.
     * @param permitirHttp {@code true} também aceita {@code http}; com {@code false}, {@code http} é recusado.
     * @throws IOException se o protocolo não for aceito ou a conexão não for HTTP.
     */
    public static HttpURLConnection abrir(URL url, boolean permitirHttp) throws IOException {
        // The scheme is checked before openConnection, so a refused protocol never opens a
        // connection.
        conferirProtocolo(url, permitirHttp);
        URLConnection c = url.openConnection();
        if (!(c instanceof HttpURLConnection)) {
            throw new IOException("nao e HTTP: " + url.getProtocol());
        }
        HttpURLConnection h = (HttpURLConnection) c;
        h.setConnectTimeout(CONECTAR_MS);
        h.setReadTimeout(LER_MS);
        h.setUseCaches(false);
        // Redirects are followed automatically. The final address is only checked in
        // conferirDestino, after the response arrives.
        h.setInstanceFollowRedirects(true);
        // pede ao servidor que não comprima, para o Content-Length valer para os bytes lidos
        h.setRequestProperty("Accept-Encoding", "identity");
        h.setRequestProperty("User-Agent", AGENTE);
        // pede resposta nova, não uma cópia guardada em cache
        h.setRequestProperty("Cache-Control", "no-cache");
        return h;
    }

    /**
     * Confere o protocolo do destino final da resposta, depois de seguir redirecionamentos.
     */
    public static void conferirDestino(HttpURLConnection conexao, boolean permitirHttp) throws IOException {
        conferirProtocolo(conexao.getURL(), permitirHttp);
    }

    /**
     * Lê todo o conteúdo de uma resposta pequena para a memória.
     *
     * <p>Recusa acima de {@code limite} bytes e respostas mais curtas que o {@code Content-Length} declarado.
     *
     * @param url           endereço.
     * @param limite        tamanho máximo aceito em bytes.
     * @param permitirHttp  ver {@link #abrir}.
     * @param cancelamento  se não for {@code null}, é conferido durante a leitura e pode interromper a conexão.
     * @throws IOException qualquer erro de rede ou resposta não-200.
     */
    public static byte[] baixarPequeno(URL url, int limite, boolean permitirHttp,
                                       Cancelamento cancelamento) throws IOException {
        HttpURLConnection c = abrir(url, permitirHttp);
        if (cancelamento != null) {
            // registra a conexão para que o cancelamento possa interrompê-la de fora
            cancelamento.registrar(c);
        }
        try {
            // getResponseCode sends the request and follows redirects. Only after this does getURL
            // return the final destination, so the order of these two calls matters.
            int codigo = c.getResponseCode();
            // o destino final, depois dos redirecionamentos, também tem de ter protocolo aceito
            conferirDestino(c, permitirHttp);
            if (codigo != 200) {
                throw new IOException("HTTP " + codigo + " em " + url.getPath());
            }
            // The value is -1 when there is no Content-Length. In that case this check passes and
            // only the limit inside the loop applies.
            long tamanho = c.getContentLengthLong();
            if (tamanho > limite) {
                throw new IOException("resposta grande demais em " + url.getPath());
            }
            ByteArrayOutputStream saida = new ByteArrayOutputStream(
                    tamanho > 0 ? (int) tamanho : 4096);
            byte[] b = new byte[16 * 1024];
            try (InputStream in = c.getInputStream()) {
                for (int n; (n = in.read(b)) >= 0; ) {
                    if (cancelamento != null) {
                        cancelamento.conferir();
                    }
                    saida.write(b, 0, n);
                    // Checked after each write, so at most limite + 16 KiB is held in memory
                    // before the response is refused.
                    if (saida.size() > limite) {
                        throw new IOException("resposta grande demais em " + url.getPath());
                    }
                }
            }
            // Only applies when the length is known. A body that is longer or shorter than
            // declared is refused.
            if (tamanho >= 0 && saida.size() != tamanho) {
                throw new IOException("resposta cortada em " + url.getPath());
            }
            return saida.toByteArray();
        } catch (IOException e) {
            if (cancelamento != null) {
                // se o erro veio de um cancelamento, este é que é relatado
                cancelamento.conferir();
            }
            throw e;
        } finally {
            if (cancelamento != null) {
                // Released before disconnect, in every path, so the cancellation no longer holds
                // on to a closed connection.
                cancelamento.soltar(c);
            }
            c.disconnect();
        }
    }
}
