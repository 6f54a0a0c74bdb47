package org.zenmevik.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.zenmevik.mobile.nucleo.ApkNovo;

// Serve o APK baixado por uma URL content://, só para leitura.

public class AtualizacaoProvider extends ContentProvider {

    static final String PASTA = "atualizacao";
    static final String TIPO = "application/vnd.android.package-archive";
    private static final String SEGMENTO = "app";

    /**
     * The authority only round-trips if applicationId is the installed package name, because
     * arquivo() rebuilds it from getContext().getPackageName().
     */
    static String autoridade(String applicationId) {
        return applicationId + ".atualizacao";
    }

    static Uri uri(String applicationId, File arquivo) {
        return new Uri.Builder()
                .scheme("content")
                .authority(autoridade(applicationId))
                .appendPath(SEGMENTO)
                .appendPath(arquivo.getName())
                .build();
    }

    static File pasta(Context contexto) {
        return new File(contexto.getCacheDir(), PASTA);
    }

    /**
     * Rejects before touching the disk: another authority, a path that is not exactly two segments
     * with "app" first, or a name failing ApkNovo.nomeValido. Only then is the name joined to the
     * cache folder, and it must be an existing regular file.
     */
    private File arquivo(Uri uri) throws FileNotFoundException {
        if (getContext() == null || uri == null
                || !autoridade(getContext().getPackageName()).equals(uri.getAuthority())) {
            throw new FileNotFoundException("atualizacao: uri recusada");
        }

        List<String> segmentos = uri.getPathSegments();
        if (segmentos == null || segmentos.size() != 2
                || !SEGMENTO.equals(segmentos.get(0))
                || !ApkNovo.nomeValido(segmentos.get(1))) {
            throw new FileNotFoundException("atualizacao: caminho recusado");
        }

        File arquivo = new File(pasta(getContext()), segmentos.get(1));
        if (!arquivo.isFile()) {
            throw new FileNotFoundException("atualizacao: nao existe");
        }
        return arquivo;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" or "rwt" fail here, and the descriptor
        // itself is opened read-only.
        if (modo == null || !modo.equals("r")) {
            throw new FileNotFoundException("atualizacao: so leitura");
        }
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projecao, String selecao,
                        String[] args, String ordem) {
        File arquivo;
        try {
            arquivo = arquivo(uri);
        } catch (FileNotFoundException e) {
            // A rejected URI or a missing file yields a null cursor instead of an exception.
            return null;
        }

        // A null projection defaults to name and size. Any other requested column gets null, so a
        // projection of {SIZE, "x"} gives one row [file length, null].
        if (projecao == null) {
            projecao = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        }
        MatrixCursor cursor = new MatrixCursor(projecao, 1);
        Object[] linha = new Object[projecao.length];
        for (int i = 0; i < projecao.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projecao[i])) {
                linha[i] = arquivo.getName();
            } else if (OpenableColumns.SIZE.equals(projecao[i])) {
                linha[i] = arquivo.length();
            } else {
                linha[i] = null;
            }
        }
        cursor.addRow(linha);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same type for any URI, whether valid or not.
        return TIPO;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        throw new UnsupportedOperationException("atualizacao: so leitura");
    }

    @Override
    public int delete(Uri uri, String selecao, String[] args) {
        throw new UnsupportedOperationException("atualizacao: so leitura");
    }

    @Override
    public int update(Uri uri, ContentValues valores, String selecao, String[] args) {
        throw new UnsupportedOperationException("atualizacao: so leitura");
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
