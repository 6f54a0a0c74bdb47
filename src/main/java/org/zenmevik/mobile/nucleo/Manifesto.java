package org.zenmevik.mobile.nucleo;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A "receita de bolo" do sabor: lista fechada do que a casa precisa.
 *
 * <p>Serve de planta para baixar, validar e conferir a instalação no celular.
 *
 * <p>Regras principais:
 * <ul>
 *   <li>O formato do manifesto tem de ser o esperado;</li>
 *   <li>O sabor declarado no manifesto tem que bater com o sabor do app;</li>
 *   <li>Cada arquivo precisa de um caminho relativo aceito por {@link Caminhos#motivoRecusa};</li>
 *   <li>Cada arquivo tem nome, tamanho e SHA-256 próprios;</li>
 *   <li>A URL do APK tem de ser um endereço https;</li>
 *   <li>A soma dos tamanhos tem de bater com o total declarado (senão é corrupção);</li>
 *   <li>Nunca dois arquivos com o mesmo caminho (inclusive só trocando maiúscula/minúscula: o celular pode guardar em pasta de
 *       nomes insensíveis a maiúscula e os bytes baixados se sobreporiam em silêncio).</li>
 * </ul>
 *
 * @param sabor        nome do sabor. Ex.: "dewbrick-postern".
 * @param gerado       data em que o manifesto foi escrito, em formato ISO.
 * @param geradoEm     a mesma data {@code gerado}, lida como data e hora (dá erro se o formato estiver errado).
 * @param versaoDados  versão dos dados declarada no manifesto.
 * @param app          versão do app Android daquele momento.
 * @param totalBytes   total em bytes; confere com a soma dos arquivos, se der erro é corrupção.
 * @param arquivos     lista dos arquivos da casa, sem repetição.
 */
public final class Manifesto {

    /** Versão do formato que este app lê. */
    public static final int FORMATO = 1;

    /** Limite de tamanho do total (todos os arquivos). */
    public static final long TOTAL_MAXIMO = 64L * 1024 * 1024 * 1024;

    /** Limite de tamanho de um arquivo. */
    public static final long ARQUIVO_MAXIMO = 4L * 1024 * 1024 * 1024;

    /** Limite de tamanho do arquivo APK. */
    public static final long APK_MAXIMO = 512L * 1024 * 1024;

    /** Limite de tamanho do arquivo manifesto. */
    public static final int BYTES_MAXIMO = 4 * 1024 * 1024;

    /** Limite de quantidade de arquivos na lista. */
    public static final int ARQUIVOS_MAXIMO = 50_000;

    public final String sabor;
    public final String gerado;
    public final OffsetDateTime geradoEm;
    public final String versaoDados;
    public final App app;
    public final long totalBytes;
    public final List<Arquivo> arquivos;

    private Manifesto(String sabor, String gerado, OffsetDateTime geradoEm,
                      String versaoDados, App app, long totalBytes, List<Arquivo> arquivos) {
        this.sabor = sabor;
        this.gerado = gerado;
        this.geradoEm = geradoEm;
        this.versaoDados = versaoDados;
        this.app = app;
        this.totalBytes = totalBytes;
        // Callers cannot add or remove entries through this field. The list built in ler is not
        // kept anywhere else.
        this.arquivos = Collections.unmodifiableList(arquivos);
    }

    /**
     * Lê e valida um manifesto a partir dos bytes baixados. Qualquer coisa fora do
     * combinado é motivo de rejeição.
     *
     * @param bytes        conteúdo do {@code manifesto.json}.
     * @param saborEsperado nome interno do sabor que esperamos (ex.: {@code dewbrick-postern}); se o servidor declara outro, o
     *                     manifesto é recusado. {@code null} não confere o sabor.
     * @param permitirHttp {@code true} aceita {@code http} na {@code app.url}, além de {@code https}.
     * @throws ErroManifesto em qualquer violação.
     */
    public static Manifesto ler(byte[] bytes, String saborEsperado, boolean permitirHttp)
            throws ErroManifesto {
        // The size is checked before Json.ler, so the parser never sees more than BYTES_MAXIMO (4
        // * 1024 * 1024 = 4,194,304 bytes).
        if (bytes == null || bytes.length == 0) {
            throw new ErroManifesto("manifesto vazio");
        }
        if (bytes.length > BYTES_MAXIMO) {
            throw new ErroManifesto("manifesto grande demais (" + bytes.length + " B)");
        }
        Object raiz = Json.ler(bytes);
        if (!(raiz instanceof Map)) {
            throw new ErroManifesto("manifesto nao e um objeto JSON");
        }
        Map<?, ?> m = (Map<?, ?>) raiz;

        // The format is read before any other field, so a newer manifest gets the "update the app"
        // message instead of an error about some field. The cast is lossless because the maximum
        // is Integer.MAX_VALUE.
        int formato = (int) inteiro(m, "formato", 0, Integer.MAX_VALUE);
        if (formato != FORMATO) {
            throw new ErroManifesto("formato " + formato + " desconhecido "
                    + "(este app le o " + FORMATO + "; atualize o app)");
        }
        String sabor = texto(m, "sabor", 32);
        if (saborEsperado != null && !saborEsperado.equals(sabor)) {
            // The server's value goes through Caminhos.seguro before it enters the message. The
            // expected value comes from the app and is printed as is.
            throw new ErroManifesto("manifesto do sabor '" + Caminhos.seguro(sabor)
                    + "', o app e '" + saborEsperado + "'");
        }
        String gerado = texto(m, "gerado", 64);
        OffsetDateTime geradoEm;
        try {
            // OffsetDateTime.parse requires an offset, so a date without a zone, such as
            // "2020-01-01T00:00:00", is refused.
            geradoEm = OffsetDateTime.parse(gerado);
        } catch (DateTimeParseException e) {
            throw new ErroManifesto("campo 'gerado' nao e uma data ISO-8601 com fuso");
        }
        String versaoDados = texto(m, "versao_dados", 128);

        Object am = m.get("app");
        if (!(am instanceof Map)) {
            throw new ErroManifesto("falta o objeto 'app'");
        }
        Map<?, ?> a = (Map<?, ?>) am;
        int ac = (int) inteiro(a, "versionCode", 1, Integer.MAX_VALUE);
        String vn = texto(a, "versionName", 64);
        String url = texto(a, "url", 1024);
        // Only app.url must be absolute. File URLs must pass the relative-path rule further down.
        validarUrlAbsoluta(url, permitirHttp);
        String asha = sha(a, "sha256");
        // The APK must be from 1 byte up to APK_MAXIMO (512 MiB = 536,870,912 bytes).
        long atam = inteiro(a, "tamanho", 1, APK_MAXIMO);
        int minimo = (int) inteiro(a, "minimo_versionCode", 1, Integer.MAX_VALUE);
        // The rule is minimo_versionCode <= versionCode. Equal values are accepted.
        if (minimo > ac) {
            throw new ErroManifesto("app.minimo_versionCode maior que app.versionCode");
        }

        // A total of 0 is allowed, but only if every listed file has size 0, because the list
        // itself cannot be empty.
        long total = inteiro(m, "total_bytes", 0, TOTAL_MAXIMO);
        Object lista = m.get("arquivos");
        if (!(lista instanceof List)) {
            throw new ErroManifesto("falta a lista 'arquivos'");
        }
        List<?> la = (List<?>) lista;
        if (la.isEmpty()) {
            throw new ErroManifesto("lista 'arquivos' vazia");
        }
        if (la.size() > ARQUIVOS_MAXIMO) {
            throw new ErroManifesto("arquivos demais (" + la.size() + ")");
        }
        List<Arquivo> arquivos = new ArrayList<>(la.size());
        Set<String> vistos = new HashSet<>();
        long soma = 0;
        for (int i = 0; i < la.size(); i++) {
            Object o = la.get(i);
            if (!(o instanceof Map)) {
                throw new ErroManifesto("arquivos[" + i + "] nao e objeto");
            }
            Map<?, ?> f = (Map<?, ?>) o;
            String caminho = texto(f, "caminho", Caminhos.TAMANHO_MAXIMO);
            String porque = Caminhos.motivoRecusa(caminho);
            if (porque != null) {
                throw new ErroManifesto("arquivos[" + i + "]: caminho '"
                        + Caminhos.seguro(caminho) + "' recusado: " + porque);
            }
            /*
             * Caminhos idênticos exceto na grafia de maiúscula/minúscula num sistema de arquivos que ignora caixa
             * compartilhariam o mesmo arquivo físico, então os bytes se sobreporiam e o hash conferido seria o do
             * último a gravar. Por isso o manifesto é rejeitado aqui mesmo.
             */
            if (!vistos.add(caminho.toLowerCase(Locale.ROOT))) {
                throw new ErroManifesto("caminho repetido: " + caminho);
            }
            // Size 0 is a valid file. The upper limit is per file, and the running sum is checked
            // separately below.
            long tamanho = inteiro(f, "tamanho", 0, ARQUIVO_MAXIMO);
            String hash = sha(f, "sha256");
            String aurl = texto(f, "url", Caminhos.TAMANHO_MAXIMO);
            // The file URL must pass the same rule as the path, so it stays relative and is
            // resolved against the manifest in urlDoArquivo.
            String urlProblema = Caminhos.motivoRecusa(aurl);
            if (urlProblema != null) {
                throw new ErroManifesto("arquivos[" + i + "]: url '"
                        + Caminhos.seguro(aurl) + "' recusada: " + urlProblema);
            }
            // An absent field means false. Any non-boolean value, including the text "true",
            // rejects the manifest.
            Object sf = f.get("so_se_faltar");
            if (sf != null && !(sf instanceof Boolean)) {
                throw new ErroManifesto("arquivos[" + i + "]: so_se_faltar nao e true/false");
            }
            boolean soSeFaltar = Boolean.TRUE.equals(sf);
            soma += tamanho;
            // Checked on every item, so the loop stops at the first file that goes over 64 GiB.
            // Even 50,000 files of 4 GiB (about 2.1e14 bytes) do not overflow a long.
            if (soma > TOTAL_MAXIMO) {
                throw new ErroManifesto("soma dos tamanhos grande demais");
            }
            arquivos.add(new Arquivo(caminho, tamanho, hash, aurl, soSeFaltar));
        }
        // A mismatch in either direction rejects the manifest, not just a sum that is too large.
        if (soma != total) {
            throw new ErroManifesto("total_bytes (" + total + ") diferente da soma dos arquivos ("
                    + soma + ")");
        }
        return new Manifesto(sabor, gerado, geradoEm, versaoDados,
                new App(ac, vn, url, asha, atam, minimo), total, arquivos);
    }

    /**
     * A URL completa de um arquivo: o link vai com {@code ?h=} e os 16 primeiros caracteres do SHA-256 do próprio
     * arquivo, que mudam junto com o conteúdo; a integridade de verdade vem da conferência do SHA completo.
     *
     * <p>A URL já vem conferida em {@link #ler}, mas é conferida de novo aqui, no ponto em que é usada: o link
     * resultante só é aceito se mantém o protocolo, o servidor e a porta do manifesto.
     *
     * @param baseDoManifesto URL do próprio manifesto (de onde os caminhos são relativos).
     * @param arquivo          linha do manifesto.
     * @throws MalformedURLException se a URL do arquivo não for válida ou fugir do servidor do manifesto.
     */
    public static URL urlDoArquivo(URL baseDoManifesto, Arquivo arquivo) throws MalformedURLException {
        // Arquivo can be built inside the package without going through ler, so the rule is
        // checked again here.
        if (Caminhos.motivoRecusa(arquivo.url) != null) {
            throw new MalformedURLException("url de arquivo recusada");
        }
        URL url = new URL(baseDoManifesto, arquivo.url + "?h=" + arquivo.sha256.substring(0, 16));
        if (!url.getProtocol().equals(baseDoManifesto.getProtocol())
                || !url.getHost().equals(baseDoManifesto.getHost())
                || url.getPort() != baseDoManifesto.getPort()) {
            throw new MalformedURLException("url de arquivo fora do servidor do manifesto");
        }
        return url;
    }

    /** Conferência da {@code app.url}: tem de ser https (ou http, se permitido), com servidor e sem usuário. */
    static void validarUrlAbsoluta(String url, boolean permitirHttp) throws ErroManifesto {
        URI u;
        try {
            u = new URI(url);
        } catch (URISyntaxException e) {
            throw new ErroManifesto("app.url invalida");
        }
        String esquema = u.getScheme();
        boolean https = "https".equals(esquema);
        boolean httpDev = permitirHttp && "http".equals(esquema);
        if (!https && !httpDev) {
            throw new ErroManifesto("app.url tem de ser https");
        }
        if (u.getHost() == null || u.getHost().isEmpty() || u.getRawUserInfo() != null) {
            throw new ErroManifesto("app.url sem servidor (ou com usuario)");
        }
    }

    private static long inteiro(Map<?, ?> m, String campo, long min, long max) throws ErroManifesto {
        Object v = m.get(campo);
        // Only a Long is accepted. Any other numeric type, even one holding a whole number, counts
        // as "not an integer".
        if (!(v instanceof Long)) {
            throw new ErroManifesto("campo '" + campo + "' ausente ou nao inteiro");
        }
        long n = (Long) v;
        if (n < min || n > max) {
            throw new ErroManifesto("campo '" + campo + "' fora do limite (" + n + ")");
        }
        return n;
    }

    private static String texto(Map<?, ?> m, String campo, int limite) throws ErroManifesto {
        Object v = m.get(campo);
        if (!(v instanceof String)) {
            throw new ErroManifesto("campo '" + campo + "' ausente ou nao texto");
        }
        String s = (String) v;
        // The length is counted in UTF-16 chars, not bytes. An empty string is always refused.
        if (s.isEmpty() || s.length() > limite) {
            throw new ErroManifesto("campo '" + campo + "' vazio ou comprido demais");
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Refuses C0 control characters and DEL. Characters above 0x7F, including C1 controls,
            // pass.
            if (c < 0x20 || c == 0x7F) {
                throw new ErroManifesto("campo '" + campo + "' com caractere de controle");
            }
        }
        return s;
    }

    private static String sha(Map<?, ?> m, String campo) throws ErroManifesto {
        // texto already caps the field at 64 characters. Hex.ehSha256 then decides the exact
        // format.
        String s = texto(m, campo, 64);
        if (!Hex.ehSha256(s)) {
            throw new ErroManifesto("campo '" + campo + "' nao e sha256 (64 hex minusculo)");
        }
        return s;
    }

    /**
     * @param versionCode  versão numérica do app.
     * @param versionName  versão legível do app (mostrada pro usuário); o {@code versionCode} manda.
     * @param url          onde baixar o APK novo.
     * @param sha256       impressão digital SHA-256 do APK novo.
     * @param tamanho      tamanho do APK.
     * @param minimoVersionCode menor {@code versionCode} declarado pelo manifesto; nunca maior que {@code versionCode}.
     */
    public static final class App {
        public final int versionCode;
        public final String versionName;
        public final String url;
        public final String sha256;
        public final long tamanho;
        public final int minimoVersionCode;

        App(int versionCode, String versionName, String url, String sha256,
            long tamanho, int minimoVersionCode) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
            this.tamanho = tamanho;
            this.minimoVersionCode = minimoVersionCode;
        }
    }

    /**
     * @param caminho     caminho relativo do arquivo.
     * @param tamanho     quantos bytes ele tem.
     * @param sha256      impressão digital SHA-256 do arquivo.
     * @param url         de onde baixar o arquivo, relativo ao manifesto.
     * @param soSeFaltar  valor do campo {@code so_se_faltar} ({@code false} se ausente).
     */
    public static final class Arquivo {
        public final String caminho;
        public final long tamanho;
        public final String sha256;
        public final String url;
        public final boolean soSeFaltar;

        Arquivo(String caminho, long tamanho, String sha256, String url, boolean soSeFaltar) {
            this.caminho = caminho;
            this.tamanho = tamanho;
            this.sha256 = sha256;
            this.url = url;
            this.soSeFaltar = soSeFaltar;
        }
    }
}
