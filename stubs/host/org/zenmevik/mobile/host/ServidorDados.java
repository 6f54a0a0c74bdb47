// Stand-in for the game's data server, which can't be had here. It publishes a folder of game
// files as a signed mobile.json (SHA256withECDSA with the key in stubs/host/servidor_priv.der,
// whose public half is the app's assets/manifesto_pub.der) and serves it, the files and the new
// app's APK over plain HTTP on loopback, with Range requests.
//
// Run it alone:  java stubs/host/org/zenmevik/mobile/host/ServidorDados.java [options]
//   --pasta DIR          the game files to publish (stubs/jogo-exemplo)
//   --porta N            the port (the one in src/main/assets/lancador.properties; 0 = any free)
//   --versionCode N --versionName S --minimo N --apk FILE   the app section (1, 0.1.0-beta, 1, stubs/host/shinra.apk)
//   --so-se-faltar a,b   paths published with so_se_faltar
package org.zenmevik.mobile.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ServidorDados {

    /** What a run varies; the defaults publish the sample game with the app's own version. */
    public static final class Opcoes {
        public File pasta = new File("stubs/jogo-exemplo");
        public int porta = portaDaConfig();
        public int versionCode = 1;
        public String versionName = "0.1.0-beta";
        public int minimo = 1;
        public File apk = new File("stubs/host/shinra.apk");
        public File chave = new File("stubs/host/servidor_priv.der");
        public Set<String> soSeFaltar = new HashSet<>();
    }

    private final Opcoes op;
    private final HttpServer http;
    private byte[] json;
    private byte[] sig;
    /** Each request served: "path" or "path Range", in order. */
    public final List<String> pedidos = Collections.synchronizedList(new ArrayList<>());

    public ServidorDados(Opcoes op) throws Exception {
        this.op = op;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", op.porta), 0);
        http.createContext("/", this::atender);
        http.setExecutor(Executors.newCachedThreadPool());
        publicar();
        http.start();
    }

    public int porta() {
        return http.getAddress().getPort();
    }

    public String urlManifesto() {
        return "http://127.0.0.1:" + porta() + "/mobile.json";
    }

    public void parar() {
        http.stop(0);
    }

    /** Builds mobile.json from the folder as it is now, and signs it. */
    public void publicar() throws Exception {
        Path raiz = op.pasta.toPath();
        List<Path> arquivos;
        try (Stream<Path> s = Files.walk(raiz)) {
            arquivos = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder lista = new StringBuilder();
        long total = 0;
        for (Path p : arquivos) {
            String caminho = raiz.relativize(p).toString().replace(File.separatorChar, '/');
            long tamanho = Files.size(p);
            total += tamanho;
            lista.append(lista.length() == 0 ? "\n" : ",\n").append("    {\"caminho\": ").append(texto(caminho))
                 .append(", \"tamanho\": ").append(tamanho).append(", \"sha256\": \"").append(sha256(p.toFile()))
                 .append("\", \"url\": ").append(texto(caminho))
                 .append(op.soSeFaltar.contains(caminho) ? ", \"so_se_faltar\": true}" : "}");
        }
        String j = "{\n  \"formato\": 1,\n  \"sabor\": \"live\",\n"
                + "  \"gerado\": \"" + OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS) + "\",\n"
                + "  \"versao_dados\": " + texto(op.pasta.getName() + "-" + total) + ",\n"
                + "  \"app\": {\"versionCode\": " + op.versionCode + ", \"versionName\": " + texto(op.versionName)
                + ", \"url\": \"http://127.0.0.1:" + porta() + "/app/" + op.apk.getName() + "\", \"sha256\": \""
                + sha256(op.apk) + "\", \"tamanho\": " + op.apk.length()
                + ", \"minimo_versionCode\": " + op.minimo + "},\n"
                + "  \"total_bytes\": " + total + ",\n  \"arquivos\": [" + lista + "\n  ]\n}\n";
        byte[] novo = j.getBytes(StandardCharsets.UTF_8);
        PrivateKey chave = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(op.chave.toPath())));
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(chave);
        s.update(novo);
        byte[] assinatura = s.sign();
        synchronized (this) {
            json = novo;
            sig = assinatura;
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        String caminho = ex.getRequestURI().getPath();
        String faixa = ex.getRequestHeaders().getFirst("Range");
        pedidos.add(faixa == null ? caminho : caminho + " " + faixa);
        try (ex) {
            byte[] memoria;
            synchronized (this) {
                memoria = caminho.equals("/mobile.json") ? json : caminho.equals("/mobile.json.sig") ? sig : null;
            }
            File arquivo = null;
            if (memoria == null) {
                arquivo = caminho.equals("/app/" + op.apk.getName()) ? op.apk
                        : new File(op.pasta, caminho.substring(1));
                Path dentro = arquivo.toPath().normalize();
                if (!arquivo.isFile() || (arquivo != op.apk && !dentro.startsWith(op.pasta.toPath().normalize()))) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
            }
            long total = memoria != null ? memoria.length : arquivo.length();
            long inicio = 0;
            if (faixa != null && faixa.startsWith("bytes=") && faixa.endsWith("-")) {
                inicio = Long.parseLong(faixa.substring(6, faixa.length() - 1));
                if (inicio >= total) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + inicio + "-" + (total - 1) + "/" + total);
            }
            ex.sendResponseHeaders(faixa != null ? 206 : 200, total - inicio == 0 ? -1 : total - inicio);
            try (InputStream in = memoria != null ? new java.io.ByteArrayInputStream(memoria) : new FileInputStream(arquivo);
                    OutputStream out = ex.getResponseBody()) {
                in.skipNBytes(inicio);
                in.transferTo(out);
            }
        }
    }

    private static String texto(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The port of url_manifesto in the app's lancador.properties. */
    static int portaDaConfig() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/lancador.properties")) {
            p.load(in);
            return new URL(p.getProperty("url_manifesto")).getPort();
        } catch (IOException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        Opcoes op = new Opcoes();
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            a.put(args[i], args[i + 1]);
        }
        op.pasta = new File(a.getOrDefault("--pasta", op.pasta.getPath()));
        op.porta = Integer.parseInt(a.getOrDefault("--porta", "" + op.porta));
        op.versionCode = Integer.parseInt(a.getOrDefault("--versionCode", "" + op.versionCode));
        op.versionName = a.getOrDefault("--versionName", op.versionName);
        op.minimo = Integer.parseInt(a.getOrDefault("--minimo", "" + op.minimo));
        op.apk = new File(a.getOrDefault("--apk", op.apk.getPath()));
        if (a.containsKey("--so-se-faltar")) {
            op.soSeFaltar.addAll(Arrays.asList(a.get("--so-se-faltar").split(",")));
        }
        ServidorDados s = new ServidorDados(op);
        System.out.println("data server stand-in: " + s.urlManifesto() + " (" + op.pasta + ")");
    }
}
