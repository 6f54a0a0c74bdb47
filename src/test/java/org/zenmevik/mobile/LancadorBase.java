/*
 * Base for the launcher tests. subir, run before each test, builds a ServidorDados from options a
 * subclass may change in opcoes. abrir sets the device's network state and opens LancadorActivity.
 * parar closes the activity before stopping the server. The helpers read the activity's private
 * view fields by name, and esperar polls the status text until it matches.
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.zenmevik.mobile.host.Hospedeiro;
import org.zenmevik.mobile.host.ServidorDados;

/** The launcher against the data server stand-in on the port of lancador.properties. */
public abstract class LancadorBase {

    protected ServidorDados servidor;
    protected LancadorActivity a;
    protected ActivityController<LancadorActivity> controle;

    /** Changes the server's defaults before it starts. */
    protected void opcoes(ServidorDados.Opcoes op) throws Exception {
    }

    @Before
    public void subir() throws Exception {
        ServidorDados.Opcoes op = new ServidorDados.Opcoes();
        // Subclasses change the defaults here, before the server is built from them.
        opcoes(op);
        servidor = new ServidorDados(op);
    }

    /** The launcher is closed first, so that none of its work reaches the next test's server. */
    @After
    public void parar() {
        if (controle != null) {
            // Closing the activity goes through pause, stop and destroy in order before the server
            // stops.
            controle.pause().stop().destroy();
            controle = null;
        }
        servidor.parar();
    }

    protected LancadorActivity abrir(boolean redeMedida) {
        // The network state is set before the activity is created, so the launcher sees it from
        // the start.
        Hospedeiro.aparelho(redeMedida);
        controle = Hospedeiro.abrir().setup();
        return a = controle.get();
    }

    protected String status() {
        return Hospedeiro.texto(a, "tvStatus");
    }

    protected String texto(String campo) {
        return Hospedeiro.texto(a, campo);
    }

    protected View vista(String campo) {
        // Reflection on the activity's private field named campo, so the tests follow those field
        // names.
        return ReflectionHelpers.getField(a, campo);
    }

    protected void esperar(String status) throws InterruptedException {
        // On a timeout the message shows the last status seen, not only the one expected.
        assertTrue("esperava " + status + ", veio " + status(),
                Hospedeiro.rodar(20_000, () -> status().equals(status)));
    }

    /** The provider refuses to open this URI in this mode. */
    protected static void recusado(ContentProvider p, String uri, String modo) {
        try {
            p.openFile(Uri.parse(uri), modo);
            // fail throws an AssertionError, which this catch does not take, so an accepted open
            // fails the test.
            fail(uri + " " + modo);
        } catch (FileNotFoundException esperado) {
            // recusado
        }
    }

    protected static File dados() {
        // The same dados folder under external files that the launcher uses.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dados");
    }
}
