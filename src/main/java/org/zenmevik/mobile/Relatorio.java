package org.zenmevik.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * O relatório de um problema do jogo: o jogo deixa os registros de erro em {@code relatorios/} da
 * pasta de dados; aqui se acha o mais novo e se monta o texto a enviar, na pasta que o
 * {@link RelatorioProvider} serve.
 */
final class Relatorio {

    /** Teto do registro de erro no relatório: vai o final dele. */
    static final int REGISTRO_MAXIMO = 256 << 10;

    /** O relatório montado e o resumo para o corpo da mensagem. */
    static final class Pronto {
        final File arquivo;
        final String resumo;

        Pronto(File arquivo, String resumo) {
            this.arquivo = arquivo;
            this.resumo = resumo;
        }
    }

    private Relatorio() {
    }

    /** A marca (data) do problema mais novo que o jogo deixou; 0 se não há nenhum. */
    static long marcaUltimoProblema(Context ctx) {
        File ultimo = ultimoRegistro(ctx);
        return ultimo == null ? 0L : ultimo.lastModified();
    }

    /** Monta o relatório: aparelho, versão do app, estado do lançador e o registro de erro mais novo. */
    static Pronto montar(Context ctx, String estadoDoLancador) throws IOException {
        String versao;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versao = pi.versionName + " ("
                    + (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode) + ")";
        } catch (Exception e) {
            versao = "?";
        }
        String resumo = "Aparelho: " + Build.MANUFACTURER + " " + Build.MODEL
                + " (Android " + Build.VERSION.RELEASE + ")\n"
                + "App: " + versao + "\n"
                + "Lançador: " + estadoDoLancador + "\n";
        StringBuilder sb = new StringBuilder(resumo);
        File registro = ultimoRegistro(ctx);
        if (registro == null) {
            sb.append("\nSem registro de erro do jogo.\n");
        } else {
            sb.append("\nRegistro: ").append(registro.getName()).append("\n\n")
              .append(new String(finalDe(registro), StandardCharsets.UTF_8));
        }
        File pasta = RelatorioProvider.pasta(ctx);
        if (!pasta.isDirectory() && !pasta.mkdirs() && !pasta.isDirectory()) {
            throw new IOException("nao deu para criar " + pasta);
        }
        File arquivo = new File(pasta, "relatorio-" + System.currentTimeMillis() + ".txt");
        Files.write(arquivo.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return new Pronto(arquivo, resumo);
    }

    private static File ultimoRegistro(Context ctx) {
        File externa = ctx.getExternalFilesDir(null);
        File[] itens = externa == null ? null : new File(externa, "dados/relatorios").listFiles(File::isFile);
        File ultimo = null;
        for (File f : itens == null ? new File[0] : itens) {
            if (ultimo == null || f.lastModified() > ultimo.lastModified()) {
                ultimo = f;
            }
        }
        return ultimo;
    }

    // Os últimos REGISTRO_MAXIMO bytes: o erro fica no fim do registro.
    private static byte[] finalDe(File f) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long inicio = Math.max(0L, r.length() - REGISTRO_MAXIMO);
            byte[] b = new byte[(int) (r.length() - inicio)];
            r.seek(inicio);
            r.readFully(b);
            return b;
        }
    }
}
