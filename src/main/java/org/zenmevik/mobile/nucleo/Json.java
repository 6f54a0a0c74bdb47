package org.zenmevik.mobile.nucleo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lê JSON com o org.json da plataforma e troca os tipos dele pelos que o {@link Manifesto} espera:
 * Map, List, String, Long (números inteiros), outros números, Boolean e null.
 */
public final class Json {

    private Json() {
    }

    /**
     * @param bytes o texto JSON em UTF-8
     * @return o valor lido
     * @throws ErroManifesto se não é JSON
     */
    public static Object ler(byte[] bytes) throws ErroManifesto {
        try {
            JSONTokener leitor = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
            Object valor = leitor.nextValue();
            // One value and nothing after it.
            if (leitor.nextClean() != 0) {
                throw new ErroManifesto("JSON invalido: sobra depois do valor");
            }
            return converter(valor);
        } catch (JSONException e) {
            throw new ErroManifesto("JSON invalido: " + e.getMessage());
        }
    }

    private static Object converter(Object valor) throws JSONException {
        if (valor instanceof JSONObject) {
            JSONObject o = (JSONObject) valor;
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> chaves = o.keys(); chaves.hasNext(); ) {
                String chave = chaves.next();
                m.put(chave, converter(o.get(chave)));
            }
            return m;
        }
        if (valor instanceof JSONArray) {
            JSONArray a = (JSONArray) valor;
            List<Object> l = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) {
                l.add(converter(a.get(i)));
            }
            return l;
        }
        // org.json gives Integer or Long for a number without '.', 'e' or 'E', and Double otherwise.
        if (valor instanceof Integer || valor instanceof Long) {
            return ((Number) valor).longValue();
        }
        return valor == JSONObject.NULL ? null : valor;
    }
}
