package org.zenmevik.mobile.nucleo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verificação ECDSA P-256 (SHA-256) do {@code mobile.json}.
 *
 * <ul>
 *   <li>só P-256 é aceita: outro tamanho de campo ou outra ordem é recusado
 *       ao carregar a chave;</li>
 *   <li>a assinatura tem teto de tamanho ({@link #BYTES_MAXIMO});</li>
 *   <li>qualquer erro na verificação é "não confere".</li>
 * </ul>
 */
public final class Assinatura {

    /** A ordem de P-256 (n). */
    private static final BigInteger ORDEM_P256 = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

    /** O teto da assinatura em bytes. */
    public static final int BYTES_MAXIMO = 160;

    private Assinatura() {
    }

    /**
     * Lê a chave pública (DER X.509 SubjectPublicKeyInfo) e exige EC P-256.
     *
     * @param codificada os bytes DER da chave
     * @return a chave pública verificadora
     * @throws ErroManifesto se a chave é inválida ou não é P-256
     */
    public static PublicKey chavePublica(byte[] codificada) throws ErroManifesto {
        try {
            PublicKey chave = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(codificada));
            if (!(chave instanceof ECPublicKey ec)) {
                throw new ErroManifesto("a chave do app nao e EC");
            }
            // The field size alone does not pin the curve, since other 256-bit curves exist.
            // Checking the order also rejects those curves.
            if (ec.getParams().getCurve().getField().getFieldSize() != 256
                    || !ORDEM_P256.equals(ec.getParams().getOrder())) {
                throw new ErroManifesto("a chave do app nao e P-256");
            }
            return chave;
        } catch (GeneralSecurityException | IllegalArgumentException exc) {
            throw new ErroManifesto("chave publica do app invalida: "
                    + exc.getClass().getSimpleName());
        }
    }

    /**
     * A assinatura confere com a pública sobre estes bytes?
     *
     * Entradas nulas, assinatura vazia ou acima do teto, e qualquer erro da
     * verificação dão false.
     *
     * @param chave a chave pública
     * @param manifesto os bytes assinados
     * @param assinatura os bytes da assinatura
     * @return true se a assinatura confere
     */
    public static boolean confere(PublicKey chave, byte[] manifesto, byte[] assinatura) {
        if (chave == null || manifesto == null || assinatura == null
                || assinatura.length == 0 || assinatura.length > BYTES_MAXIMO) {
            return false;
        }
        try {
            // A new Signature per call keeps concurrent checks independent, because a Signature
            // instance holds state.
            Signature ecdsa = Signature.getInstance("SHA256withECDSA");
            ecdsa.initVerify(chave);
            ecdsa.update(manifesto);
            return ecdsa.verify(assinatura);
        } catch (GeneralSecurityException defeito) {
            return false;
        } catch (RuntimeException armadilha) {
            return false;
        }
    }
}
