package org.zenmevik.mobile.nucleo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pedido de cancelamento cooperativo.
 *
 * Ao cancelar, TAMBÉM derrubamos as conexões registradas (<code>HttpURLConnection.disconnect()</code>),
 * o que faz o <code>read()</code> bloqueado lançar e destrava na hora. O .parcial fica no disco, então
 * uma nova tentativa retoma de onde parou.
 */
public final class Cancelamento {

    private volatile boolean cancelado;
    /**
     * Guarded by this. It is read and changed only inside synchronized blocks.
     */
    private final Set<HttpURLConnection> abertas = new HashSet<>();

    public void cancelar() {
        // Set before taking the lock. Any registrar() running after this either sees the flag or
        // left its connection in the set copied below.
        cancelado = true;
        // Desconecta numa thread à parte, pra não prender quem chamou cancelar().
        final List<HttpURLConnection> juntas;
        synchronized (this) {
            juntas = new ArrayList<>(abertas);
            // Wakes any thread blocked in esperar() right away.
            notifyAll();
        }
        if (juntas.isEmpty()) {
            return;
        }
        final Thread cortar = new Thread(() -> {
            for (final HttpURLConnection c : juntas) {
                try {
                    c.disconnect();
                } catch (final RuntimeException e) {
                    // fecha quantas der
                }
            }
        }, "cancelar-conexoes");
        cortar.setDaemon(true);
        cortar.start();
    }

    public boolean cancelado() {
        return cancelado;
    }

    /** Lança se já foi cancelado. Chame entre arquivos e dentro do laço de leitura. */
    public void conferir() throws Cancelado {
        if (cancelado) {
            throw new Cancelado();
        }
    }

    /** Registra uma conexão em andamento pra ser derrubada num cancelamento. */
    synchronized void registrar(final HttpURLConnection con) throws Cancelado {
        // A connection registered after the cancel is disconnected immediately instead of being
        // left open.
        if (cancelado) {
            con.disconnect();
            throw new Cancelado();
        }
        abertas.add(con);
    }

    synchronized void soltar(final HttpURLConnection con) {
        abertas.remove(con);
    }

    /** Espera o tempo dado ou até o cancelamento, o que vier primeiro; lança se foi cancelado. */
    public void esperar(final long milissegundos) throws Cancelado {
        final long ate = System.currentTimeMillis() + milissegundos;
        synchronized (this) {
            // The loop absorbs spurious wakeups and recomputes the remaining time against a fixed
            // deadline.
            while (!cancelado) {
                final long falta = ate - System.currentTimeMillis();
                if (falta <= 0L) {
                    break;
                }
                try {
                    wait(falta);
                } catch (final InterruptedException e) {
                    // Guarda o pedido de interrupção e para de esperar.
                    Thread.currentThread().interrupt();
                    // On interrupt the wait ends early. conferir() then throws only if a cancel
                    // also happened; otherwise the method simply returns sooner.
                    break;
                }
            }
        }
        conferir();
    }

    /** Indica o cancelamento; não é tratado como falha de download. */
    public static final class Cancelado extends IOException {
        private static final long serialVersionUID = 1L;

        public Cancelado() {
            super("cancelado");
        }
    }
}
