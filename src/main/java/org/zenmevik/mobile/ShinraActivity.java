/*
 * Runs the SDL game whose native code is the "main" library and adds startup work around it.
 * Before the SDL base class starts, it puts a device id and the app version into the process
 * environment for the native side. It then keeps the screen on and lays a view with the theme's
 * layered background over the game. It polls the game surface on the main thread with small
 * PixelCopy samples until a drawn frame shows, or 30 seconds pass, and fades the view out. When
 * finishing, it kills its own process if the manifest runs it outside the app's default process.
 */
package org.zenmevik.mobile;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;
import org.zenmevik.mobile.nucleo.Identidade;

public class ShinraActivity extends SDLActivity {

    private static final String TAG = "shinra";

    /**
     * This is the upper limit for the curtain; past it, conferirQuadro removes the curtain even if
     * no frame was detected.
     */
    private static final long CORTINA_MAX_MS = 30_000;

    /**
     * All curtain checks and the PixelCopy callback run on this main-thread handler, so cortina is
     * touched only from the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the curtain is shown. tirarCortina sets it to null, which also stops further
     * polling.
     */
    private View cortina;
    /**
     * Uptime in ms when the curtain was added, used for the 30 s limit and for logging how long it
     * stayed.
     */
    private long cortinaDesde;

    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    @Override
    protected void onCreate(Bundle state) {
        // The environment variables are set before super.onCreate hands control to the SDL base
        // class, so the native game can read them at start.
        definirDispositivoId();
        definirVersaoApp();
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs after super.onCreate so the curtain is added on top of the content SDL has set.
        mostrarCortina();
    }

    // Cobre a tela com o fundo do tema até o jogo desenhar o primeiro quadro.
    private void mostrarCortina() {
        // If the theme lookup throws, fundo stays null and the instanceof check below ends the
        // method, leaving no curtain and no polling.
        Drawable fundo = null;
        try {
            TypedArray attrs =
                    getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
            fundo = attrs.getDrawable(0);
            attrs.recycle();
        } catch (RuntimeException e) {
            Log.w(TAG, "cortina (tema): " + e);
        }
        // Só usa o fundo do tema se ele for a abertura em camadas.
        if (!(fundo instanceof LayerDrawable)) {
            Log.w(TAG, "cortina: o tema nao tem a abertura (" + fundo + ")");
            return;
        }
        try {
            // Being neither clickable nor focusable, the view lets touches and focus pass through
            // to the game underneath.
            View v = new View(this);
            v.setBackground(fundo);
            v.setClickable(false);
            v.setFocusable(false);
            addContentView(v, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            cortina = v;
            cortinaDesde = SystemClock.uptimeMillis();
            // The first check runs after 500 ms; later retries come every 300 ms.
            ui.postDelayed(this::conferirQuadro, 500);
        } catch (RuntimeException e) {
            Log.w(TAG, "cortina: " + e);
        }
    }

    private void conferirQuadro() {
        // Ends the polling chain once the curtain is gone or the activity is finishing.
        if (cortina == null || isFinishing()) {
            return;
        }
        if (SystemClock.uptimeMillis() - cortinaDesde > CORTINA_MAX_MS) {
            tirarCortina("tempo");
            return;
        }
        // Superfície ainda sem tamanho ou inválida: tenta de novo mais tarde.
        SurfaceView sv = SDLActivity.mSurface;
        if (sv == null || sv.getWidth() <= 0 || sv.getHeight() <= 0
                || !sv.getHolder().getSurface().isValid()) {
            ui.postDelayed(this::conferirQuadro, 300);
            return;
        }
        // Amostra reduzida da superfície para ver se já há imagem.
        Bitmap amostra = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        try {
            // The result arrives on the ui handler. On failure or a still-dark sample, the check
            // is queued again.
            PixelCopy.request(sv, amostra, resultado -> {
                if (resultado == PixelCopy.SUCCESS && temImagem(amostra)) {
                    tirarCortina("quadro");
                } else {
                    ui.postDelayed(this::conferirQuadro, 300);
                }
            }, ui);
        } catch (RuntimeException e) {
            // Sem amostra, não deixa a cortina presa.
            tirarCortina("pixelcopy " + e);
        }
    }

    // Há imagem quando ao menos 16 pixels passam de um brilho mínimo.
    private static boolean temImagem(Bitmap b) {
        // Brightness is (3R + 6G + B) / 10 in integer math. A gray pixel of 30 scores (90 + 180 +
        // 30) / 10 = 30 and counts, while one of 20 scores 20 and does not. At least 16 of the 144
        // sampled pixels must count.
        int algo = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                if ((Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10 > 24) {
                    algo++;
                }
            }
        }
        return algo >= 16;
    }

    private void tirarCortina(String motivo) {
        // Reading and clearing cortina first makes repeat calls harmless: a second call, from the
        // timeout or a late callback, finds null and returns.
        View v = cortina;
        cortina = null;
        if (v == null) {
            return;
        }
        Log.i(TAG, "cortina fora (" + motivo + ", "
                + (SystemClock.uptimeMillis() - cortinaDesde) + " ms)");
        // Fades over 250 ms and only then detaches the view, checking the parent in case the view
        // was already removed.
        v.animate().alpha(0f).setDuration(250).withEndAction(() -> {
            ViewGroup pai = (ViewGroup) v.getParent();
            if (pai != null) {
                pai.removeView(v);
            }
        });
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Ignora o botão voltar.
    }

    // Ao sair, encerra o processo do jogo quando a atividade roda em processo próprio.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Acts only when the activity is finishing rather than being recreated, and only in a
        // separate process, so the default app process is left alone.
        if (isFinishing() && processoProprio()) {
            Log.i(TAG, "jogo encerrado: fechando o processo do jogo");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void definirDispositivoId() {
        try {
            String androidId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null id means ANDROID_ID gave nothing usable, and the variable is left unset.
            String id = Identidade.dispositivoId(getPackageName(), androidId);
            if (id == null) {
                Log.w(TAG, "sem ANDROID_ID: o jogo usa o id guardado na pasta do app");
                return;
            }
            Os.setenv("SM_DISPOSITIVO_ID", id, true);
            // Only the first 8 characters of the id reach the log.
            Log.i(TAG, "SM_DISPOSITIVO_ID definido (" + id.substring(0, 8) + "...)");
        } catch (ErrnoException | RuntimeException e) {
            Log.w(TAG, "SM_DISPOSITIVO_ID: " + e);
        }
    }

    private void definirVersaoApp() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from API 28 (P); older devices use the int versionCode.
            // With versionName 1.4 and code 12, the variable becomes "1.4 (12)".
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            Os.setenv("SM_APP_VERSAO", pi.versionName + " (" + code + ")", true);
        } catch (ErrnoException | PackageManager.NameNotFoundException | RuntimeException e) {
            Log.w(TAG, "SM_APP_VERSAO: " + e);
        }
    }

    // Verdadeiro se a atividade roda num processo diferente do processo padrão do app.
    private boolean processoProprio() {
        // Compares the process name declared for this activity with the application's default
        // process name. Any lookup failure answers false, so onDestroy does not kill the process.
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
            String padrao = getApplicationInfo().processName;
            return info.processName != null && !info.processName.equals(padrao);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
