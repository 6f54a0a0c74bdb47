package org.zenmevik.mobile.nucleo;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.LongPredicate;

/**
 * SHA-256 de arquivos e o texto hexadecimal dele.
 *
 * <p>O {@code seguir} é perguntado antes de cada pedaço lido, com os bytes lidos até ali; false
 * para a leitura.
 */
public final class Hex {

    private static final char[] DIGITOS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /** Um MessageDigest SHA-256 novo. */
    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("sem SHA-256", e);
        }
    }

    /** SHA-256 do arquivo inteiro em hex minúsculo, ou null se {@code seguir} mandou parar. */
    public static String sha256(File arquivo, LongPredicate seguir) throws IOException {
        MessageDigest digest = sha256();
        return atualizar(digest, arquivo, arquivo.length(), seguir) ? hex(digest.digest()) : null;
    }

    /** Passa os primeiros {@code bytes} do arquivo pelo digest; false se {@code seguir} mandou parar. */
    public static boolean atualizar(MessageDigest digest, File arquivo, long bytes, LongPredicate seguir)
            throws IOException {
        byte[] buf = new byte[65536];
        long lidos = 0;
        try (InputStream in = new FileInputStream(arquivo)) {
            while (lidos < bytes) {
                if (!seguir.test(lidos)) {
                    return false;
                }
                int n = in.read(buf, 0, (int) Math.min(buf.length, bytes - lidos));
                if (n < 0) {
                    throw new EOFException(arquivo.getName() + " menor que " + bytes + " B");
                }
                digest.update(buf, 0, n);
                lidos += n;
            }
        }
        return true;
    }

    public static String hex(byte[] bytes) {
        char[] s = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            s[2 * i] = DIGITOS[(bytes[i] >> 4) & 0xf];
            s[2 * i + 1] = DIGITOS[bytes[i] & 0xf];
        }
        return new String(s);
    }

    /** Exatamente 64 dígitos hex minúsculos. */
    public static boolean ehSha256(String s) {
        if (s == null || s.length() != 64) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }
        return true;
    }
}
