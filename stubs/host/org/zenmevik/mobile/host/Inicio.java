// The start of the app here (no test): the data server stand-in on the port of lancador.properties,
// and the launcher opened from its launcher intent under Robolectric, on a device that Hospedeiro
// plays. It prints each status, detail and main-button text as it changes, until the launcher
// settles, and writes a picture of the screen to target/inicio.png.
// Run: mvn -q test -Dtest=Inicio -Dsurefire.failIfNoSpecifiedTests=false [-Dregistro=FILE]
package org.zenmevik.mobile.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.zenmevik.mobile.LancadorActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1050dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        ServidorDados servidor = new ServidorDados(new ServidorDados.Opcoes());
        System.out.println("data server stand-in: " + servidor.urlManifesto());
        try {
            Hospedeiro.aparelho(false);
            // -Dregistro=FILE: the game left this error log in the data folder before the start.
            String registro = System.getProperty("registro");
            if (registro != null) {
                File pasta = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dados/relatorios");
                pasta.mkdirs();
                Files.copy(new File(registro).toPath(), new File(pasta, "erro.txt").toPath());
            }
            ActivityController<LancadorActivity> c = Hospedeiro.abrir().create();
            LancadorActivity a = c.get();
            String[] visto = {""};
            long[] mudou = {System.currentTimeMillis()};
            TextWatcher imprimir = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable e) {
                    String agora = Hospedeiro.texto(a, "tvStatus") + " | " + Hospedeiro.texto(a, "tvDetalhe")
                            + " | [" + Hospedeiro.texto(a, "btPrincipal") + "]";
                    if (!agora.equals(visto[0])) {
                        System.out.println(agora);
                        visto[0] = agora;
                        mudou[0] = System.currentTimeMillis();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int i, int n, int d) {
                }

                @Override
                public void onTextChanged(CharSequence s, int i, int n, int d) {
                }
            };
            imprimir.afterTextChanged(null);
            for (String campo : new String[] {"tvStatus", "tvDetalhe", "btPrincipal"}) {
                ((TextView) ReflectionHelpers.getField(a, campo)).addTextChangedListener(imprimir);
            }
            c.start().postCreate(null).resume().visible();
            View bt = ReflectionHelpers.getField(a, "btPrincipal");
            // Settled: the main button is enabled, or nothing changed for 10 s.
            AlertDialog[] dialogo = {null};
            Hospedeiro.rodar(120_000, () -> {
                if (ShadowAlertDialog.getLatestAlertDialog() != dialogo[0]) {
                    dialogo[0] = ShadowAlertDialog.getLatestAlertDialog();
                    System.out.println("dialog: " + shadowOf(dialogo[0]).getTitle());
                }
                return bt.isEnabled() || System.currentTimeMillis() - mudou[0] > 10_000;
            });
            // One frame's time, so that the last texts are laid out before the picture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View tela = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
            tela.draw(new Canvas(b));
            try (OutputStream out = new FileOutputStream("target/inicio.png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/inicio.png");
        } finally {
            servidor.parar();
        }
    }
}
