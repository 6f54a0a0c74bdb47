/*
 * Robolectric tests of the launcher's first steps: on opening, the manifest is requested and the
 * data folder exists; with external storage unavailable, it stops with a message and a disabled
 * main button.
 */
package org.zenmevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.zenmevik.mobile.host.Hospedeiro;

/** Job 1: the start of the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LancadorActivityTest extends LancadorBase {

    @Test
    public void abrePeloLauncherEPedeOManifesto() throws Exception {
        abrir(false);
        assertTrue(Hospedeiro.rodar(20_000, () -> servidor.pedidos.contains("/mobile.json")));
        assertTrue(dados().isDirectory());
    }

    @Test
    public void semArmazenamentoNaoContinua() throws Exception {
        // MEDIA_UNKNOWN makes external storage read as unavailable before the activity opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        abrir(false);
        assertEquals("Este app não pode continuar.", status());
        assertEquals("O armazenamento do aparelho não está disponível agora.", texto("tvDetalhe"));
        assertFalse(vista("btPrincipal").isEnabled());
    }
}
