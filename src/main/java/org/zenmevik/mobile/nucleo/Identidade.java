package org.zenmevik.mobile.nucleo;

import java.nio.charset.StandardCharsets;

/** O id deste app neste aparelho, entregue ao jogo. */
public final class Identidade {

    private Identidade() {
    }

    /**
     * SHA-256 (hex) do pacote e do ANDROID_ID: estável para o app no aparelho, sem expor o
     * ANDROID_ID em si.
     *
     * @return o id, ou null sem ANDROID_ID
     */
    public static String dispositivoId(String pacote, String androidId) {
        if (androidId == null || androidId.isEmpty()) {
            return null;
        }
        return Hex.hex(Hex.sha256().digest(
                (pacote + ":" + androidId).getBytes(StandardCharsets.UTF_8)));
    }
}
