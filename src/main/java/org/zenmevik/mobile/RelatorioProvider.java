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
import java.util.regex.Pattern;

// Serve os relatórios em cache/envio/ por uma URL content://, só para leitura.

public class RelatorioProvider extends ContentProvider {

    static final String PASTA = "envio";
    /**
     * Accepts names like relatorio-42.txt: one to twenty digits and nothing before or after, since
     * matches() must cover the whole name. "relatorio-.txt" fails, and so does any name containing
     * a slash.
     */
    private static final Pattern NOME = Pattern.compile("relatorio-[0-9]{1,20}\\.txt");

    static String autoridade(String applicationId) {
        return applicationId + ".relatorios";
    }

    /**
     * PASTA serves both as the first URI segment and as the folder name. arquivo() checks the
     * segment against the same constant that pasta() uses.
     */
    static Uri uri(String applicationId, File arquivo) {
        return new Uri.Builder()
                .scheme("content")
                .authority(autoridade(applicationId))
                .appendPath(PASTA)
                .appendPath(arquivo.getName())
                .build();
    }

    static File pasta(Context contexto) {
        return new File(contexto.getCacheDir(), PASTA);
    }

    /**
     * Checks run in order: authority, then segment count and name pattern, then existence. Because
     * of the regex, the second segment is a plain file name inside the envio folder before it
     * reaches new File.
     */
    private File arquivo(Uri uri) throws FileNotFoundException {
        if (getContext() == null || uri == null
                || !autoridade(getContext().getPackageName()).equals(uri.getAuthority())) {
            throw new FileNotFoundException("relatorio: uri recusada");
        }

        List<String> segmentos = uri.getPathSegments();
        if (segmentos == null || segmentos.size() != 2
                || !PASTA.equals(segmentos.get(0))
                || !NOME.matcher(segmentos.get(1)).matches()) {
            throw new FileNotFoundException("relatorio: caminho recusado");
        }

        File arquivo = new File(pasta(getContext()), segmentos.get(1));
        if (!arquivo.isFile()) {
            throw new FileNotFoundException("relatorio: nao existe");
        }
        return arquivo;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo)
            throws FileNotFoundException {
        // Anything other than exactly "r" is refused with FileNotFoundException, and the file is
        // opened read-only.
        if (modo == null || !modo.equals("r")) {
            throw new FileNotFoundException("relatorio: so leitura");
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
            // A rejected URI gives a null cursor, so clients must handle an empty result.
            return null;
        }

        // This projection is used when the caller passes none. Requested columns other than
        // DISPLAY_NAME and SIZE come back as null in the single row.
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
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        throw new UnsupportedOperationException("relatorio: so leitura");
    }

    @Override
    public int delete(Uri uri, String selecao, String[] args) {
        throw new UnsupportedOperationException("relatorio: so leitura");
    }

    @Override
    public int update(Uri uri, ContentValues valores, String selecao, String[] args) {
        throw new UnsupportedOperationException("relatorio: so leitura");
    }

    @Override
    public boolean onCreate() {
        // Nothing to prepare here: each call resolves its file from the URI at that moment.
        return true;
    }
}
