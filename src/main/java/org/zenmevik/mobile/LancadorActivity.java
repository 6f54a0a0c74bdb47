/*
 * Runs the launcher screen. onCreate reads the config asset and prepares the private and external
 * folders, then iniciar fetches a signed manifest on a single-thread executor. aoReceber decides
 * whether an app update is forced or optional, conferir checks the game files, and aoConferir
 * checks free space and metered networks before baixar downloads what is missing and checks again;
 * pronto then enables starting the game activity. Workers report back through naTela, which drops
 * results once the activity is destroyed, and `ocupado` keeps rounds from overlapping. Each stage
 * stores a fresh Cancelamento in `atual`, which is what Pausar and onDestroy cancel, while the APK
 * download runs on its own daemon thread with its own token.
 */
package org.zenmevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenmevik.mobile.nucleo.ApkNovo;
import org.zenmevik.mobile.nucleo.Assinatura;
import org.zenmevik.mobile.nucleo.Atualizador;
import org.zenmevik.mobile.nucleo.Baixador;
import org.zenmevik.mobile.nucleo.Cancelamento;
import org.zenmevik.mobile.nucleo.Conferencia;
import org.zenmevik.mobile.nucleo.ErroManifesto;
import org.zenmevik.mobile.nucleo.Indice;
import org.zenmevik.mobile.nucleo.Manifesto;

/**
 * Lançador: obtém o manifesto, oferece o APK novo (se houver), baixa e confere os arquivos do
 * jogo e só então abre a Activity do jogo.
 */
public class LancadorActivity extends Activity {

    private static final String TAG = "ShinraLancador";

    // Margem mínima de espaço livre cobrada acima do que ainda falta baixar.
    private static final long MARGEM_MINIMA = 300L << 20;
    /**
     * Locale used by mb and tempo formatting and by ajustarPrincipal to uppercase the main button
     * text before measuring it, so numbers get the pt-BR decimal comma.
     */
    private static final Locale BR = new Locale("pt", "BR");

    // Medidas da arte de referência (2100x1080); o fator k escala tudo para o aparelho real.
    private static final float REF_LARGURA = 2100f;
    private static final float REF_ALTURA = 1080f;
    /**
     * Scale factor shared by px, tamanho and every custom drawable below; it stays 1 until the
     * first onMeasure calls escala, which recomputes it from the usable area and never lets it
     * fall under 0.30.
     */
    private float k = 1f;

    /**
     * Passed as the last constructor argument of Baixador in baixar; the APK download in
     * atualizarApp does not use it.
     */
    private static final int PARALELOS = 3;

    // Paleta do lançador.
    private static final int OURO         = 0xFFE2AD64;
    private static final int OURO_CLARO   = 0xFFF3CF8E;
    private static final int OURO_FUNDO   = 0xFF8A5E2A;
    private static final int OURO_BRILHO  = 0xFFFFE9C4;
    private static final int FOGO         = 0xFFC63D1E;
    private static final int TINTA        = 0xFF140A08;
    private static final int MUTED        = 0xFFA8906F;
    private static final int PERGAMINHO   = 0xFFF2E0C6;
    private static final int COR_ERRO     = 0xFFEE7A55;

    private TextView tvStatus;
    private TextView tvPercentual;
    private TextView tvDetalhe;
    private TextView tvDica;
    private TextView tvAviso;
    private TextView tvVersao;
    private ProgressBar barra;
    /**
     * Main action button; its text, enabled state and click action are changed only through
     * principal, which also refits the font size so the new text fits the fixed 680×140 reference
     * slot.
     */
    private TextView btPrincipal;
    private TextView btCancelar;
    private TextView btAtualizarApp;
    private TextView btSemConferir;
    private TextView btDetalhes;
    /**
     * Plain View painted by Redondo; tvRotuloRelatorio is its label, shows "Preparando…" while a
     * report is being built, and forwards its own clicks only while this view is enabled.
     */
    private View btRelatorio;
    private TextView tvRotuloRelatorio;
    private View btSobre;

    /**
     * Filled by carregarFontes at the start of montarTela, before any TextView is created, because
     * texto reads them when building each view.
     */
    private Typeface fTitulo;
    private Typeface fTexto;
    private Typeface fTextoForte;
    private Typeface fNumero;

    /**
     * Custom root layout; created in montarTela and used by principal to refit the main button
     * text.
     */
    private Tela tela;
    // Exceção guardada para mostrar sob demanda; nunca despejada na tela de cara.
    private String detalheTecnico;

    /**
     * Private "lancador" directory: passed to Atualizador and holds indice.txt, which is read once
     * per activity in iniciar.
     */
    private File estado;
    /**
     * "dados" folder inside the app's external files directory; it stays null when the config or
     * storage check fails, and in that case iniciar is never reached.
     */
    private File dados;
    /**
     * Loaded lazily on the worker thread in iniciar and then shared by Conferencia, Baixador and
     * gravarIndice for the rest of the activity.
     */
    private Indice indice;

    /**
     * Token of the stage currently running; conferir, baixar and a locked APK download each store
     * a new one, and Pausar, onDestroy and redeVirouMedida cancel whatever is stored here at that
     * moment.
     */
    private volatile Cancelamento atual;
    /**
     * Separate token for the APK download so onDestroy can stop it even when `atual` has since
     * been replaced by a game stage.
     */
    private volatile Cancelamento apkCancel;
    /**
     * Set before the APK thread starts and cleared on the UI thread on success, cancel and error;
     * while true, atualizarApp returns at once, so taps cannot start a second download.
     */
    private boolean apkBaixando;
    /**
     * Last finished APK file; atualizarApp reuses it only while it still exists and its name
     * equals ApkNovo.nome for the manifest's current app entry.
     */
    private File apkPronto;
    /**
     * True while a round or a locked APK download runs; iniciar and baixar return early when it is
     * set, and onBackPressed then only sends the task to the background.
     */
    private boolean ocupado;
    /**
     * Set first thing in onDestroy; naTela checks it so callbacks posted by workers after that
     * point do nothing.
     */
    private boolean destruida;
    /**
     * True only between the start of baixar and fimDoDownload; redeVirouMedida ignores network
     * changes outside that window.
     */
    private boolean baixando;
    // O usuário aceitou baixar por dados móveis.
    private volatile boolean dadosMoveisOk;
    // O download parou de propósito porque a rede virou medida: volta para a pergunta em vez
    // de mostrar erro.
    private volatile boolean paradoPorRedeMedida;
    // Evita empilhar uma caixa de diálogo em cima da outra.
    private boolean dialogoAberto;
    // Vigia a rede SÓ durante o download: o usuário pode desligar o Wi-Fi no meio do caminho,
    // e sem isto o app seguiria baixando por dados móveis sem nunca perguntar.
    private ConnectivityManager.NetworkCallback vigiaRede;
    /**
     * Verified manifest of the current round; iniciar clears it and aoReceber sets it, so jogar,
     * baixar and atualizarApp never act on a previous round's data.
     */
    private Manifesto manifesto;
    /**
     * Result of the latest file check; confirmarDadosMoveis and baixar do nothing while it is
     * null, and baixar downloads exactly its `faltando` list.
     */
    private Conferencia.Resultado conferido;
    // Se o manifesto desta rodada veio do servidor.
    private boolean online;

    /**
     * Set by lerConfig; besides fetching the manifest it is the base passed to Baixador, and its
     * host appears in Sobre and in the report summary.
     */
    private URL urlManifesto;
    private boolean permitirHttp;
    /**
     * Read from the config key "sabor", defaulting to "live", and handed to Atualizador when
     * fetching the manifest.
     */
    private String sabor = "live";
    /**
     * Taken from FLAG_DEBUGGABLE; it shows the debug skip button, and adds a debug tag to the
     * version line and the Sobre text.
     */
    private boolean depuravel;

    /**
     * Single thread, so the manifest fetch, the file check and the download run one at a time in
     * the order they were submitted.
     */
    private ExecutorService trabalho;
    /**
     * Bound to the main looper; naTela posts every worker result through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // Velocidade: guarda as últimas amostras e divide bytes pelo tempo entre a mais antiga e
    // a mais recente.
    private final ArrayDeque<long[]> amostras = new ArrayDeque<>();

    /**
     * Views are built before the config is read because the failure path below already needs
     * tvStatus, barra and btPrincipal.
     */
    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);

        // Computed before montarTela, which reads it to decide whether the debug skip button
        // starts visible.
        depuravel = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // Created before iniciar submits its first task.
        trabalho = Executors.newSingleThreadExecutor();

        montarTela();

        // getDir creates the folder when it does not exist yet.
        estado = getDir("lancador", MODE_PRIVATE);

        // lerConfig returns null on success or a message for the player; storage is checked only
        // when the config is fine, so the first problem found is the one shown.
        String problema = lerConfig();

        // Sem armazenamento externo o app não tem onde pôr os dados do jogo.
        File nativa = getExternalFilesDir(null);
        if (problema == null && nativa == null) {
            problema = "O armazenamento do aparelho não está disponível agora.";
        }
        if (problema == null) {
            dados = new File(nativa, "dados");
            // A folder that cannot be created is only logged; startup goes on.
            if (!dados.isDirectory() && !dados.mkdirs()) {
                Log.w(TAG, "nao criei " + dados);
            }
        }

        // With a problem the screen keeps only the message, hides the bar and leaves the main
        // button disabled; iniciar is not called, so this screen offers no retry.
        if (problema != null) {
            mostrar("Este app não pode continuar.", problema, COR_ERRO);
            barra.setVisibility(View.INVISIBLE);
            principal(null, null);
            return;
        }

        iniciar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a crash mark recorded while the game ran is
        // noticed when the player comes back to the launcher.
        perguntarRelatorioSeCaiu();
    }

    @Override
    protected void onDestroy() {
        // Raised before anything is torn down so results already queued on the handler are dropped
        // instead of touching views of a dead activity.
        destruida = true;
        // Unregisters the network callback in case a download was still running.
        vigiarRede(false);
        Cancelamento c = atual;
        if (c != null) {
            c.cancelar();
        }
        Cancelamento ap = apkCancel;
        if (ap != null) {
            ap.cancelar();
        }
        if (trabalho != null) {
            // shutdownNow interrupts the worker thread; the Cancelamento tokens cancelled above
            // are the stop signal passed into each stage.
            trabalho.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While ocupado the activity stays alive in the background, so a running check or download
        // is not cut off by Back.
        if (ocupado) {
            // Trabalhando, o botão Voltar só manda o app para trás em vez de fechá-lo.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    // --- etapas ---

    private void iniciar() {
        // Não dispara uma segunda rodada enquanto outra está em andamento.
        if (ocupado) {
            return;
        }
        // Raised before the UI reset and before the task is submitted, so a second tap on Tentar
        // de novo or Continuar returns at the check above.
        ocupado = true;
        // Clearing both means baixar and confirmarDadosMoveis refuse to act until this round's
        // aoReceber and aoConferir have run.
        manifesto = null;
        conferido = null;
        tvAviso.setText("");
        btAtualizarApp.setVisibility(View.GONE);
        // Status, indeterminate bar and a disabled main button while the manifest is fetched;
        // Pausar stays hidden because this stage has no pause button.
        mostrar("Procurando atualização", "Conectando ao servidor do Shinra.", OURO_CLARO);
        barra.setVisibility(View.VISIBLE);
        barra.setIndeterminate(true);
        principal(null, null);
        btCancelar.setVisibility(View.GONE);

        // A fresh token per round; it goes into atual so onDestroy can cancel the fetch.
        final Cancelamento c = new Cancelamento();
        atual = c;
        trabalho.execute(() -> {
            try {
                // The public key asset is read with a 4096-byte limit; a larger file makes
                // lerAsset throw IOException, which ends in the no-connection branch below.
                PublicKey chave = Assinatura.chavePublica(lerAsset("manifesto_pub.der", 4096));
                // obter returns the manifest together with whether it came from the server
                // (online) and whether newer server data was refused (recusado).
                Atualizador.Resultado r =
                        new Atualizador(urlManifesto, chave, sabor, permitirHttp, estado)
                                .obter(c);
                // Read once per activity, after the manifest, and reused by later rounds.
                if (indice == null) {
                    indice = Indice.ler(new File(estado, "indice.txt"));
                }
                naTela(() -> aoReceber(r));
            } catch (Cancelamento.Cancelado e) {
                // These catches keep cancellation and a refused manifesto apart from ordinary I/O
                // errors; each one sends a different message to falhou, and only the last three
                // keep technical text for Detalhes.
                naTela(() -> falhou("Cancelado", null));
            } catch (ErroManifesto e) {
                // Nunca seguir adiante com dado que não se verificou.
                Log.w(TAG, "manifesto recusado: " + e.getMessage());
                naTela(() -> falhou("Os dados do servidor foram recusados",
                        "Não é seguro continuar. Avise a equipe e tente mais tarde.", e.getMessage()));
            } catch (IOException e) {
                Log.w(TAG, "sem manifesto: " + e);
                naTela(() -> falhou("Sem conexão com o servidor",
                        "Confira a internet e toque em Tentar de novo.", String.valueOf(e)));
            } catch (RuntimeException e) {
                // Catch-all for unexpected runtime errors so the worker never dies silently and
                // the screen always leaves the busy state.
                Log.e(TAG, "erro inesperado", e);
                naTela(() -> falhou("Algo deu errado",
                        "Toque em Tentar de novo. Se continuar, use Relatar problema.", String.valueOf(e)));
            }
        });
    }

    private void aoReceber(Atualizador.Resultado r) {
        // Runs on the UI thread; from here manifesto and online describe this round.
        manifesto = r.manifesto;
        this.online = r.online;
        atualizarSubtitulo();

        // Installed versionCode, or 0 when it cannot be read; limparApk below gets the manifest
        // app only when the server offers something newer than this value, otherwise null.
        int eu = minhaVersao();
        Manifesto.App app = manifesto.app;

        // Um APK baixado antes que não seja o da versão nova não serve mais.
        limparApk(app.versionCode > eu ? app : null);

        // Esta versão do app não funciona mais com o servidor: só resta atualizar. Instalar por
        // cima mantém o jogo já baixado.
        if (app.minimoVersionCode > eu) {
            // Forced update: the round stops here without checking files, ocupado is cleared, and
            // the only action left is downloading the APK; the debug skip button is hidden even in
            // debug builds.
            ocupado = false;
            barra.setVisibility(View.INVISIBLE);
            mostrar("Atualize o app",
                    "Esta versão (" + versaoJogador(minhaVersaoNome()) + ") não funciona mais com o servidor. "
                            + "Baixe a " + versaoJogador(app.versionName) + " (" + mb(app.tamanho) + ") e instale por cima: o jogo já baixado fica.",
                    OURO);
            principal("Baixar a " + versaoJogador(app.versionName), this::atualizarApp);
            btSemConferir.setVisibility(View.GONE);
            return;
        }

        // Starts from the current tvAviso text plus a space so a notice restored by
        // iniciarMantendoAviso is kept; when it was empty, trim later removes the lone leading
        // space.
        StringBuilder aviso = new StringBuilder(tvAviso.getText()).append(' ');
        // When the manifest did not come from the server, recusado tells apart refused server data
        // from no connection; either way the earlier verified data is used.
        if (!r.online) {
            aviso.append(r.recusado
                    ? "Os dados novos do servidor foram recusados; usando os já conferidos. "
                    : "Sem conexão; usando os dados já conferidos. ");
        }
        // An optional newer version only adds a notice and the update button; the file check below
        // still runs.
        if (app.versionCode > eu) {
            // Versão nova opcional: é aviso, nunca impedimento.
            aviso.append("Tem versão nova do app: ").append(versaoJogador(app.versionName)).append('.');
            btAtualizarApp.setText("Atualizar o app (" + versaoJogador(app.versionName) + " · " + mb(app.tamanho) + ")");
            btAtualizarApp.setOnClickListener(v -> atualizarApp());
            btAtualizarApp.setVisibility(View.VISIBLE);
        }
        tvAviso.setText(aviso.toString().trim());

        // Still ocupado from iniciar; the round continues straight into the file check.
        conferir();
    }

    /**
     * Checks the files on disk against the manifest on the worker thread, showing byte progress;
     * it is reached only from aoReceber.
     */
    private void conferir() {
        ocupado = true;
        telaLigada(true);
        mostrar("Conferindo os arquivos", "Na primeira vez isto demora um pouco.", OURO_CLARO);
        barra.setIndeterminate(false);
        barra.setProgress(0);
        principal(null, null);

        // Chained assignment: the new token becomes the current one so Pausar and onDestroy reach
        // this stage.
        final Cancelamento c = atual = new Cancelamento();
        // Local copy so the worker uses this round's manifest even if the field is cleared by a
        // later iniciar.
        final Manifesto m = manifesto;
        trabalho.execute(() -> {
            try {
                // Each progress call posts to the UI; permil maps bytes to 0..1000, matching the
                // bar max, and dividing by 10 gives the percent, e.g. 350 MB of 1000 MB gives 350
                // and "35%".
                Conferencia.Resultado r = Conferencia.conferir(m, dados, indice,
                        (feitos, total) -> naTela(() -> {
                            barra.setProgress(permil(feitos, total));
                            tvDetalhe.setText(mb(feitos) + " de " + mb(total) + " conferidos");
                            tvPercentual.setText(permil(feitos, total) / 10 + "%");
                        }), c);
                // The index is saved on success, cancel and error alike, so work already recorded
                // survives an interrupted check.
                gravarIndice();
                naTela(() -> aoConferir(r));
            } catch (Cancelamento.Cancelado e) {
                gravarIndice();
                naTela(() -> falhou("Cancelado", null));
            } catch (IOException | RuntimeException e) {
                gravarIndice();
                Log.w(TAG, "conferencia: " + e);
                naTela(() -> falhou("Não deu para conferir os arquivos",
                        "Toque em Tentar de novo.", String.valueOf(e)));
            }
        });
    }

    /**
     * Reached after the first check and again after a download's final check; it decides between
     * ready, offline, no space, the metered question or a download.
     */
    private void aoConferir(Conferencia.Resultado r) {
        conferido = r;
        telaLigada(false);
        ocupado = false;

        // Nothing missing: the player can start at once, even offline.
        if (r.completo()) {
            pronto();
            return;
        }

        String faltam = mb(r.bytesABaixar);

        // Files are missing but the manifest came from the local copy, so there is nowhere to
        // download them from.
        if (!online) {
            falhou("Sem conexão com o servidor", "Faltam " + faltam + " do jogo. Confira a internet e toque em Tentar de novo.");
            return;
        }

        // Exige o que falta baixar mais uma margem (5% ou o mínimo, o que for maior).
        long livre;
        // Free space on the data folder's volume; if StatFs throws, the space check is treated as
        // passed.
        try {
            livre = new StatFs(dados.getPath()).getAvailableBytes();
        } catch (RuntimeException e) {
            livre = Long.MAX_VALUE;
        }
        // Margin is the larger of 300 MiB and 5% of the download, e.g. 2 GiB missing gives 2048 +
        // 300 = 2348 MiB needed, while 10 GiB missing gives 10240 + 512 = 10752 MiB.
        long preciso = r.bytesABaixar + Math.max(MARGEM_MINIMA, r.bytesABaixar / 20);
        if (livre < preciso) {
            barra.setVisibility(View.INVISIBLE);
            mostrar("Falta espaço no aparelho",
                    "Para baixar " + faltam + " o app precisa de " + mb(preciso)
                            + " livres e tem " + mb(livre) + ". Libere espaço e toque em Tentar de novo.",
                    COR_ERRO);
            principal("Tentar de novo", this::iniciar);
            return;
        }

        barra.setVisibility(View.VISIBLE);
        // Example: 1000 MB missing in total with 400 MB still to download gives permil(600, 1000)
        // = 600, so the bar starts at 60%.
        barra.setIndeterminate(false);
        // A barra começa no que já está em disco, não do zero.
        barra.setProgress(permil(r.bytesFaltando - r.bytesABaixar, r.bytesFaltando));

        // On a metered network the player is asked first; otherwise the download starts right
        // away.
        if (redeMedida()) {
            mostrar("Falta baixar " + faltam,
                    "Você está em dados móveis. No Wi-Fi não gasta o seu plano.", OURO_CLARO);
            principal("Baixar " + mb(r.bytesABaixar), this::confirmarDadosMoveis);
            // A caixa abre sozinha; o botão continua no lugar para quem a fechou sem querer.
            confirmarDadosMoveis();
        } else {
            // ocupado was cleared above, so baixar's guard lets it through.
            baixar();
        }
    }

    private void confirmarDadosMoveis() {
        // Returns while another dialog is open or after a new round cleared conferido, so taps on
        // the main button cannot stack dialogs.
        if (dialogoAberto || conferido == null) {
            return;
        }
        // Se a rede deixou de ser medida, a pergunta já não cabe mais.
        if (!redeMedida()) {
            baixar();
            return;
        }
        // The same flag is used by the crash-report dialog, so at most one of the two is shown at
        // a time.
        dialogoAberto = true;
        new AlertDialog.Builder(this)
                .setTitle("Usar dados móveis?")
                .setMessage("O app vai baixar " + mb(conferido.bytesABaixar) + " pela rede móvel. "
                        + "No Wi-Fi não gasta o seu plano. Baixar agora?")
                .setPositiveButton("Baixar", (d, w) -> {
                    // Nothing in this class clears it, so after one acceptance redeVirouMedida no
                    // longer stops downloads for the rest of this activity.
                    dadosMoveisOk = true;
                    baixar();
                })
                .setNegativeButton("Agora não", null)
                .setOnDismissListener(d -> dialogoAberto = false)
                .show();
    }

    /**
     * Downloads conferido.faltando, then checks all files again; only that final check can lead to
     * pronto.
     */
    private void baixar() {
        // ocupado is true while any stage runs, so this returns when called from a dialog or
        // button during other work.
        if (ocupado || conferido == null || manifesto == null) {
            return;
        }
        ocupado = true;
        baixando = true;
        // Reset on every start so an earlier network stop cannot turn a later manual pause into
        // the metered question.
        paradoPorRedeMedida = false;
        telaLigada(true);
        // Old samples would skew the speed estimate, so each download starts a fresh window.
        amostras.clear();
        tvAviso.setText("");
        mostrar("Baixando o jogo", null, OURO_CLARO);
        dica("Deixe o app aberto. Se parar, o que já veio não se perde.");
        barra.setVisibility(View.VISIBLE);
        barra.setIndeterminate(false);
        principal(null, null);
        btCancelar.setVisibility(View.VISIBLE);

        // Stored in atual so Pausar, onDestroy and redeVirouMedida all cancel this download.
        final Cancelamento c = atual = new Cancelamento();
        // Started on the UI thread before the task is submitted, so a switch to a metered network
        // can stop the download from the start.
        vigiarRede(true);
        // Snapshots for the worker; the fields may change before it runs.
        final Manifesto m = manifesto;
        final Conferencia.Resultado conferencia = conferido;

        trabalho.execute(() -> {
            try {
                // Missing files go into dados, with indice updated as they arrive; progress is
                // shown through mostrarProgresso, and retry notices only change tvAviso.
                new Baixador(urlManifesto, dados, indice, permitirHttp, PARALELOS)
                        .baixar(conferencia.faltando, new Baixador.Ouvinte() {
                            @Override
                            public void progresso(long f, long t) {
                                naTela(() -> mostrarProgresso(f, t));
                            }

                            @Override
                            public void aviso(String msg) {
                                Log.w(TAG, "download: " + msg);
                                naTela(() -> tvAviso.setText("Instabilidade na rede; tentando de novo…"));
                            }
                        }, c);

                // Acabou: confere tudo de novo antes de liberar o jogo.
                Conferencia.Resultado r = Conferencia.conferir(m, dados, indice, null, c);
                // The final check passes no progress callback, so the bar keeps showing the
                // download's last value while it runs.
                gravarIndice();
                // fimDoDownload runs first in every ending so the network watch stops; a complete
                // result goes through aoConferir, which sees completo() and calls pronto.
                naTela(() -> {
                    fimDoDownload();
                    btCancelar.setVisibility(View.GONE);
                    tvAviso.setText("");
                    if (!r.completo()) {
                        telaLigada(false);
                        ocupado = false;
                        falhou("O download não terminou", "Ainda faltam arquivos. Toque em Tentar de novo.");
                    } else {
                        aoConferir(r);
                    }
                });
            } catch (Cancelamento.Cancelado e) {
                // Cancelled by Pausar, onDestroy or redeVirouMedida; the index is saved before the
                // UI decides which of these it was.
                gravarIndice();
                naTela(() -> {
                    fimDoDownload();
                    btCancelar.setVisibility(View.GONE);
                    // Set by redeVirouMedida just before it cancelled, which tells a network stop
                    // apart from the player's pause.
                    if (paradoPorRedeMedida) {
                        // Não é erro: o Wi-Fi caiu e a pergunta volta.
                        ocupado = false;
                        telaLigada(false);
                        tvAviso.setText("O Wi-Fi caiu: o download parou para não gastar os seus dados móveis.");
                        // A full new round goes through aoConferir again, which on the metered
                        // network asks the question, while the Wi-Fi notice survives the reset.
                        iniciarMantendoAviso();
                    } else {
                        falhou("Download pausado", "O que já veio fica guardado. Toque em Continuar.");
                        // Replaces falhou's "Tentar de novo" label; both start iniciar, which
                        // checks the files again before resuming.
                        principal("Continuar", this::iniciar);
                    }
                });
            } catch (IOException | RuntimeException e) {
                // Network or file errors keep what was downloaded and leave technical text behind
                // Detalhes.
                gravarIndice();
                Log.w(TAG, "download parou: " + e);
                naTela(() -> {
                    fimDoDownload();
                    btCancelar.setVisibility(View.GONE);
                    falhou("O download parou", "O que já veio fica guardado. Toque em Tentar de novo.",
                            String.valueOf(e));
                });
            }
        });
    }

    /**
     * Shared by the success, cancel and error paths of baixar.
     */
    private void fimDoDownload() {
        baixando = false;
        vigiarRede(false);
    }

    /** iniciar limpa o aviso; aqui ele é guardado e reposto depois. */
    private void iniciarMantendoAviso() {
        // iniciar clears tvAviso synchronously and the text is put back right after; aoReceber
        // later appends its own notices to it.
        CharSequence aviso = tvAviso.getText();
        iniciar();
        tvAviso.setText(aviso);
    }

    // --- rede vigiada durante o baixar ---

    private void vigiarRede(boolean ligar) {
        // Without the service there is no watch and the download goes on unwatched.
        ConnectivityManager cm;
        try {
            cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (RuntimeException e) {
            return;
        }
        if (cm == null) {
            return;
        }
        // Turning off is a no-op when nothing is registered, so onDestroy and fimDoDownload can
        // both call it safely in any order.
        if (!ligar) {
            if (vigiaRede != null) {
                try {
                    cm.unregisterNetworkCallback(vigiaRede);
                } catch (RuntimeException ignorado) {
                    // nada a fazer
                }
                vigiaRede = null;
            }
            return;
        }
        // Already watching: avoids registering a second callback for the same download.
        if (vigiaRede != null) {
            return;
        }

        // Vigia a rede padrão do app: se ela deixar de ser não medida, o download para.
        vigiaRede = new ConnectivityManager.NetworkCallback() {
            // Callbacks can arrive off the UI thread, so the decision is posted with naTela and
            // all state is read there.
            @Override
            public void onCapabilitiesChanged(Network rede, NetworkCapabilities nc) {
                // Fires on any change that leaves the default network without NOT_METERED;
                // redeVirouMedida filters out the cases where stopping makes no sense.
                if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                    naTela(LancadorActivity.this::redeVirouMedida);
                }
            }
        };
        try {
            // If registration fails the download simply goes on unwatched.
            cm.registerDefaultNetworkCallback(vigiaRede);
        } catch (RuntimeException e) {
            Log.w(TAG, "sem vigia da rede: " + e);
            vigiaRede = null;
        }
    }

    private void redeVirouMedida() {
        Cancelamento c = atual;
        // Returns when no download runs, the player already accepted mobile data, or the token is
        // gone or already cancelled, so repeated callbacks cancel at most once.
        if (!baixando || dadosMoveisOk || c == null || c.cancelado()) {
            return;
        }
        // Para agora; a tela é montada pelo tratamento do Cancelamento, que escolhe entre
        // "Download pausado" e a volta para a pergunta conforme este flag.
        Log.i(TAG, "rede medida no meio do download: parando para perguntar");
        // Set before cancelling so the Cancelado handler, which runs later on the UI thread, sees
        // it.
        paradoPorRedeMedida = true;
        c.cancelar();
    }

    private void pronto() {
        ocupado = false;
        telaLigada(false);
        barra.setVisibility(View.VISIBLE);
        barra.setIndeterminate(false);
        // Bar full at the 1000 maximum used everywhere.
        barra.setProgress(1000);
        mostrar("Tudo pronto",
                online ? "Jogo atualizado. Para entrar é preciso estar conectado à internet."
                        : "Sem conexão agora: o jogo precisa de internet para entrar no servidor.",
                OURO_CLARO);
        // The online flag only changes the hint; the game can be started either way.
        principal("Jogar", this::jogar);
        // Hidden because the normal Jogar path now does the same.
        btSemConferir.setVisibility(View.GONE);
    }

    /**
     * Also reached from the debug skip button, possibly before any manifest exists; with a null
     * manifest the version check is skipped.
     */
    private void jogar() {
        // Não abre o jogo se esta versão do app não é mais aceita pelo servidor.
        Manifesto m = manifesto;
        // The forced-update screen leaves the main button on the APK download, but this check also
        // stops the debug button.
        if (m != null && m.app.minimoVersionCode > minhaVersao()) {
            return;
        }
        try {
            startActivity(new Intent(this, ShinraActivity.class));
        } catch (ActivityNotFoundException e) {
            falhou("Não deu para abrir o jogo", "Toque em Tentar de novo.", String.valueOf(e));
        }
    }

    private void falhou(String oQue, String proximoPasso) {
        falhou(oQue, proximoPasso, null);
    }

    /**
     * Common error screen: clears busy state and screen-on, hides Pausar and the bar, and offers
     * Tentar de novo, which restarts with iniciar.
     */
    private void falhou(String oQue, String proximoPasso, String tecnico) {
        ocupado = false;
        telaLigada(false);
        btCancelar.setVisibility(View.GONE);
        barra.setVisibility(View.INVISIBLE);
        // mostrar resets detalheTecnico and hides Detalhes, so the technical text has to be stored
        // after this call.
        mostrar(oQue, proximoPasso, COR_ERRO);
        principal("Tentar de novo", this::iniciar);

        // O erro bruto não vai na mensagem ao usuário: fica atrás do botão Detalhes.
        detalheTecnico = tecnico;
        // A null technical text keeps Detalhes hidden, as mostrar left it.
        if (tecnico != null) {
            btDetalhes.setVisibility(View.VISIBLE);
        }
    }

    // --- o APK novo ---

    private void atualizarApp() {
        // Reads the manifest at tap time; without one, or with a download already running, the tap
        // does nothing.
        final Manifesto m = manifesto;
        if (m == null || apkBaixando) {
            return;
        }
        final Manifesto.App app = m.app;
        int eu = minhaVersao();
        // Nothing newer than what is installed: no download.
        if (app.versionCode <= eu) {
            return;
        }

        // Travado: esta versão não funciona mais com o servidor e o download ocupa a tela toda.
        boolean travado = app.minimoVersionCode > eu;
        // An APK finished earlier for this same app entry is handed to the installer again instead
        // of downloading it twice.
        File pronto = apkPronto;
        if (pronto != null && pronto.isFile() && pronto.getName().equals(ApkNovo.nome(app))) {
            // Já baixado: só abre o instalador de novo.
            instalar(pronto, app, travado);
            return;
        }

        // Example: an 80 MiB APK needs 130 MiB free, measured on the cache directory's volume; if
        // StatFs fails the check is treated as passed.
        long preciso = app.tamanho + (50L << 20);
        long livre;
        try {
            livre = new StatFs(getCacheDir().getPath()).getAvailableBytes();
        } catch (RuntimeException e) {
            livre = Long.MAX_VALUE;
        }
        if (livre < preciso) {
            // The last text is the short notice used when the download is only optional.
            erroApk(travado,
                    "Falta espaço no aparelho",
                    "Para baixar a " + versaoJogador(app.versionName) + " o app precisa de " + mb(preciso)
                            + " livres. Libere espaço e tente de novo.",
                    "Falta espaço para baixar o app (" + mb(preciso) + ").",
                    null);
            return;
        }

        // Raised on the UI thread before the thread starts, so a second tap returns at the guard
        // above.
        apkBaixando = true;
        final Cancelamento c = new Cancelamento();
        apkCancel = c;

        // When locked the APK download takes over the main screen: it becomes the current token so
        // Pausar cancels it, and ocupado blocks iniciar until it ends.
        if (travado) {
            atual = c;
            ocupado = true;
            amostras.clear();
            telaLigada(true);
            mostrar("Baixando a " + versaoJogador(app.versionName), null, OURO_CLARO);
            dica("Deixe o app aberto. Se parar, o que já veio não se perde.");
            barra.setVisibility(View.VISIBLE);
            barra.setIndeterminate(false);
            // A text with no action leaves the button disabled but labelled.
            principal("Baixando", null);
            btCancelar.setVisibility(View.VISIBLE);
            btAtualizarApp.setVisibility(View.GONE);
        }
        // Shows 0% at once, in the main bar or in the small button depending on the mode.
        progressoApk(0, app.tamanho, travado);

        // Folder fetched on the UI thread and captured by the thread below.
        final File pasta = AtualizacaoProvider.pasta(this);
        // Runs on its own thread rather than the executor, so an optional update can download
        // while the game files are checked or downloaded.
        Thread t = new Thread(() -> {
            try {
                File apk = new ApkNovo(pasta, permitirHttp).baixar(app,
                        new Baixador.Ouvinte() {
                            @Override
                            public void progresso(long f, long tot) {
                                naTela(() -> progressoApk(f, tot, travado));
                            }

                            @Override
                            public void aviso(String msg) {
                                Log.w(TAG, "download do app: " + msg);
                            }
                        }, c);
                // apkBaixando is cleared on the UI thread in every ending, so the guard in
                // atualizarApp and the file in apkPronto change together.
                naTela(() -> {
                    apkBaixando = false;
                    apkPronto = apk;
                    instalar(apk, app, travado);
                });
            } catch (Cancelamento.Cancelado e) {
                // Cancelled by Pausar (locked mode) or onDestroy; the message says the partial
                // download is kept.
                naTela(() -> {
                    apkBaixando = false;
                    erroApk(travado, "Download pausado",
                            "O que já veio fica guardado. Toque em Continuar.",
                            "Download do app pausado. Toque no botão para continuar.", null);
                });
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "download do app parou: " + e);
                naTela(() -> {
                    apkBaixando = false;
                    erroApk(travado, "O download do app parou",
                            "O que já veio fica guardado. Confira a internet e toque em Continuar.",
                            "O download do app parou. Toque no botão para continuar.", String.valueOf(e));
                });
            }
        }, "apk-novo");
        // Daemon so this thread never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Locked mode uses the main bar with speed and time left; otherwise only the update button
     * text changes, e.g. 30 MB of 60 MB reads "Baixando o app: 50%".
     */
    private void progressoApk(long f, long total, boolean noBloqueio) {
        if (noBloqueio) {
            mostrarProgresso(f, total);
        } else {
            btAtualizarApp.setText("Baixando o app: " + permil(f, total) / 10 + "%");
            btAtualizarApp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the matching hint, then hands the APK to the system installer; the download is already
     * kept in apkPronto.
     */
    private void instalar(File apk, Manifesto.App app, boolean travado) {
        String nova = versaoJogador(app.versionName);
        String dica;
        // Sem a licença de instalar apps, o Android pede antes; uma frase por situação.
        if (!getPackageManager().canRequestPackageInstalls()) {
            dica = "Na primeira vez o Android pede licença: toque em Configurações, ligue a opção do Shinra e volte.";
        } else {
            dica = "Confirme em Atualizar na tela do Android. O jogo já baixado fica.";
        }
        // Locked: leaves the busy state and turns the main button into Instalar, which calls
        // atualizarApp, and that finds apkPronto and comes back here to reopen the installer.
        if (travado) {
            ocupado = false;
            telaLigada(false);
            btCancelar.setVisibility(View.GONE);
            barra.setVisibility(View.VISIBLE);
            barra.setIndeterminate(false);
            barra.setProgress(1000);
            mostrar("Instale a " + nova, dica, OURO);
            principal("Instalar a " + nova, this::atualizarApp);
        } else {
            // The button keeps its atualizarApp listener, so tapping it reopens the installer with
            // the same file.
            btAtualizarApp.setText("Instalar a " + nova);
            btAtualizarApp.setVisibility(View.VISIBLE);
            tvAviso.setText(dica);
        }
        try {
            // The APK is passed as a content URI from AtualizacaoProvider with a read grant so the
            // installer can open the file.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(AtualizacaoProvider.uri(getPackageName(), apk), AtualizacaoProvider.TIPO);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (ActivityNotFoundException | SecurityException e) {
            // With no installer that accepts the URI, the download page from the manifest is
            // opened instead.
            Log.w(TAG, "sem instalador para o APK: " + e);
            abrirNoNavegador();
        }
    }

    /**
     * Handles APK failures: locked mode gets the full error screen, otherwise only a notice and
     * the button label change.
     */
    private void erroApk(boolean noBloqueio, String titulo, String proximo, String avisoLaranja, String tecnico) {
        Manifesto m = manifesto;
        // Empty when no manifest is loaded, so the label is then just "Atualizar o app".
        String novidade = m == null ? "" : " (" + versaoJogador(m.app.versionName) + ")";
        // falhou sets Tentar de novo → iniciar, and it is replaced with Continuar → atualizarApp;
        // the small button becomes a browser fallback.
        if (noBloqueio) {
            falhou(titulo, proximo, tecnico);
            principal("Continuar", this::atualizarApp);
            btAtualizarApp.setText("Baixar pelo navegador");
            btAtualizarApp.setOnClickListener(v -> abrirNoNavegador());
            btAtualizarApp.setVisibility(View.VISIBLE);
        } else {
            // The button keeps its atualizarApp listener, so tapping retries the download.
            btAtualizarApp.setText("Atualizar o app" + novidade);
            btAtualizarApp.setVisibility(View.VISIBLE);
            tvAviso.setText(avisoLaranja);
        }
    }

    private void abrirNoNavegador() {
        if (manifesto == null) {
            return;
        }
        try {
            // The manifest's app URL is opened in whatever app handles it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(manifesto.app.url)));
        } catch (ActivityNotFoundException e) {
            // Sem navegador: mostra o endereço como último recurso.
            tvAviso.setText("Abra no navegador: " + manifesto.app.url);
        }
    }

    private void limparApk(final Manifesto.App app) {
        final File pasta = AtualizacaoProvider.pasta(this);
        // Copied to a local so the thread does not read the field later.
        final boolean http = permitirHttp;
        // Deletion runs on its own daemon thread; app is null when the server has nothing newer
        // than the installed version.
        Thread t = new Thread(() -> new ApkNovo(pasta, http).limpar(app), "apk-limpeza");
        t.setDaemon(true);
        t.start();
    }

    // --- o relatório do que quebrou ---

    private SharedPreferences prefs() {
        // Holds relatorio_visto, the highest crash mark already handled.
        return getSharedPreferences("lancador", MODE_PRIVATE);
    }

    private void perguntarRelatorioSeCaiu() {
        // A marca do último problema é lida fora da thread da tela; só então pergunta.
        final Context ctx = getApplicationContext();
        // The mark and the preference are read off the UI thread; the dialog is built only after
        // posting back.
        new Thread(() -> {
            long ultimo = Relatorio.marcaUltimoProblema(ctx);
            // Marks compare as growing numbers: a value not above the stored one was already
            // handled, and with nothing stored any positive mark triggers the question.
            if (ultimo <= prefs().getLong("relatorio_visto", 0)) {
                return; // já perguntou por este aqui
            }
            naTela(() -> {
                // Skipped if another dialog is open or the activity is closing; the next onResume
                // will ask again.
                if (dialogoAberto || isFinishing()) {
                    return;
                }
                dialogoAberto = true;
                // Enviar and Agora não both lead to the mark being saved; closing the dialog any
                // other way saves nothing, so the question comes back on the next resume.
                new AlertDialog.Builder(this)
                        .setTitle("O jogo fechou com erro")
                        .setMessage("Na última vez o jogo fechou sozinho. Quer mandar o relatório para a equipe? "
                                + "Ele leva o modelo do aparelho, a versão do app e o registro do erro. "
                                + "Nunca leva a sua senha.")
                        .setPositiveButton("Enviar", (d, w) -> enviarRelatorio(ultimo))
                        .setNegativeButton("Agora não", (d, w) -> marcarVisto(ultimo))
                        .setOnDismissListener(d -> dialogoAberto = false)
                        .show();
            });
        }, "relatorio-marca").start();
    }

    /**
     * Only moves forward: with 500 stored, a call with 300 changes nothing.
     */
    private void marcarVisto(long ultimo) {
        SharedPreferences p = prefs();
        if (ultimo > p.getLong("relatorio_visto", 0)) {
            p.edit().putLong("relatorio_visto", ultimo).apply();
        }
    }

    /**
     * visto is the mark from the dialog, or 0 from the corner button; the real value is then taken
     * as the larger of it and the current mark.
     */
    private void enviarRelatorio(final long visto) {
        // Disabled while preparing; the label checks this state itself because performClick
        // ignores it.
        btRelatorio.setEnabled(false);
        tvRotuloRelatorio.setText("Preparando…");
        final Context ctx = getApplicationContext();
        // Lido na thread da tela, onde mora o estado do lançador.
        final String dados = infoDados();
        // The report is built off the UI thread; montar's errors are turned into text for
        // Detalhes.
        new Thread(() -> {
            Relatorio.Pronto pronto = null;
            String erro = null;
            try {
                pronto = Relatorio.montar(ctx, dados);
            } catch (IOException | RuntimeException e) {
                erro = String.valueOf(e);
            }
            // Taking the maximum means a report sent from the corner button also marks the latest
            // crash as handled, so that crash is not asked about again.
            final long vistoFinal = Math.max(visto, Relatorio.marcaUltimoProblema(ctx));
            final Relatorio.Pronto aEnviar = pronto;
            final String falha = erro;
            naTela(() -> {
                btRelatorio.setEnabled(true);
                tvRotuloRelatorio.setText("Relatar problema");
                // No file to share: the error goes behind Detalhes and nothing is marked as
                // handled.
                if (aEnviar == null) {
                    tvAviso.setText("Não deu para montar o relatório.");
                    detalheTecnico = falha;
                    btDetalhes.setVisibility(View.VISIBLE);
                    return;
                }
                // The mark is saved after the share sheet is started, even if the player then
                // backs out of it.
                compartilhar(aEnviar);
                marcarVisto(vistoFinal);
            });
        }, "relatorio").start();
    }

    private void compartilhar(Relatorio.Pronto p) {
        // Content URI for the report file, from the app's own provider.
        Uri uri = RelatorioProvider.uri(getPackageName(), p.arquivo);
        Intent i = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Relatório do Shinra " + versaoJogador(minhaVersaoNome()))
                .putExtra(Intent.EXTRA_TEXT, p.resumo)
                .putExtra(Intent.EXTRA_STREAM, uri);
        // O ClipData leva a permissão de leitura do anexo até o app escolhido.
        i.setClipData(ClipData.newRawUri("relatorio", uri));
        // The read grant applies to the URIs in the ClipData set above.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The chooser lists every app that accepts a plain-text send with an attachment.
            startActivity(Intent.createChooser(i, "Enviar relatório por…"));
        } catch (ActivityNotFoundException e) {
            tvAviso.setText("Nenhum app para compartilhar o relatório.");
        }
    }

    /**
     * One-line state summary for the report, built on the UI thread from this round's fields: data
     * version, online or offline, check counts and server host.
     */
    private String infoDados() {
        StringBuilder sb = new StringBuilder();
        if (manifesto != null) {
            sb.append("versao_dados ").append(manifesto.versaoDados)
              .append(", manifesto ").append(manifesto.gerado);
        } else {
            sb.append("sem manifesto");
        }
        sb.append(online ? ", online" : ", offline");
        if (conferido != null) {
            sb.append(", ").append(conferido.arquivosOk).append(" ok, ")
              .append(conferido.faltando.size()).append(" faltando");
        }
        // Only the host of the manifest URL goes into the summary.
        sb.append(", servidor ").append(urlManifesto != null ? urlManifesto.getHost() : "?");
        return sb.toString();
    }

    private void mostrarLicencas() {
        String texto;
        try {
            // Read with a 4 MiB limit; a missing or oversized file shows the exception message in
            // the dialog instead.
            texto = new String(lerAsset("LICENCAS.txt", 4 << 20), StandardCharsets.UTF_8);
        } catch (IOException e) {
            texto = "Licenças não encontradas no app (" + e.getMessage() + ").";
        }
        TextView corpo = new TextView(this);
        corpo.setText(texto);
        corpo.setTextColor(OURO_CLARO);
        corpo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        corpo.setTypeface(Typeface.MONOSPACE);
        corpo.setTextIsSelectable(true);
        int p = dp(16);
        corpo.setPadding(p, p, p, p);
        ScrollView rolagem = new ScrollView(this);
        rolagem.addView(corpo);

        new AlertDialog.Builder(this)
                .setTitle("Licenças")
                .setView(rolagem)
                .setPositiveButton("Fechar", null)
                .show();
    }

    // --- a montagem da tela ---

    private void montarTela() {
        // Fonts first, because texto assigns them to each view as it is created.
        carregarFontes();

        // Created before the texts so principal, called at the end of this method, can refit the
        // button.
        tela = new Tela(this);

        // Os textos saem sem tamanho: a Tela os escala no onMeasure.
        tvStatus = texto(fTitulo, OURO_CLARO, 0.16f);
        // Status can take two lines; escala sets its size later.
        tvStatus.setAllCaps(true);
        tvStatus.setMaxLines(2);

        tvPercentual = texto(fNumero, OURO_BRILHO, 0.0f);

        tvDetalhe = texto(fTextoForte, PERGAMINHO, 0.0f);
        tvDetalhe.setMaxLines(3);

        tvDica = texto(fTexto, MUTED, 0.0f);
        tvDica.setMaxLines(2);

        tvAviso = texto(fTextoForte, OURO, 0.0f);
        tvAviso.setMaxLines(2);

        tvVersao = texto(fTexto, MUTED, 0.02f);
        tvVersao.setGravity(Gravity.END);

        // Horizontal style so setProgress and the drawable from barraOuro apply.
        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // 1000 steps match permil, giving 0.1% resolution.
        barra.setMax(1000);
        barra.setIndeterminateTintList(ColorStateList.valueOf(OURO));

        // setAllCaps shows the text uppercased, which ajustarPrincipal reproduces when measuring.
        btPrincipal = texto(fTitulo, OURO_BRILHO, 0.14f);
        btPrincipal.setAllCaps(true);
        btPrincipal.setGravity(Gravity.CENTER);
        btPrincipal.setSingleLine(true);
        // Chanfro reads the enabled and pressed states, so principal's setEnabled changes how the
        // button is drawn.
        btPrincipal.setBackground(new Chanfro());
        btPrincipal.setClickable(true);
        btPrincipal.setFocusable(true);

        // Cancels whatever atual holds at tap time: a game download, or a locked APK download.
        btCancelar = botaoTexto("Pausar");
        btCancelar.setOnClickListener(v -> {
            Cancelamento c = atual;
            if (c != null) {
                c.cancelar();
            }
        });
        btCancelar.setVisibility(View.GONE);

        btAtualizarApp = botaoTexto("Atualizar o app");
        // Default action; aoReceber sets the same listener again and erroApk may switch it to the
        // browser.
        btAtualizarApp.setOnClickListener(v -> atualizarApp());
        btAtualizarApp.setVisibility(View.GONE);

        // Só aparece em build depurável: a release nunca ganha um botão que pula a conferência.
        btSemConferir = botaoTexto("Jogar sem conferir (depuração)");
        // Goes straight to jogar, which still refuses a version below the server minimum.
        btSemConferir.setOnClickListener(v -> jogar());
        btSemConferir.setVisibility(depuravel ? View.VISIBLE : View.GONE);

        btDetalhes = botaoTexto("Detalhes");
        btDetalhes.setOnClickListener(v -> mostrarDetalhes());
        btDetalhes.setVisibility(View.GONE);

        // Linha de botões de texto sob o botão principal.
        LinearLayout linha = new LinearLayout(this);
        linha.setOrientation(LinearLayout.HORIZONTAL);
        linha.setGravity(Gravity.CENTER);
        // All children of this row are TextViews; escala relies on that when it casts each child
        // to resize it.
        for (TextView b : new TextView[]{btCancelar, btAtualizarApp, btSemConferir, btDetalhes}) {
            linha.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // Botões redondos do canto: relatar problema e sobre.
        btRelatorio = new View(this);
        // true draws the flag icon, false the information icon.
        btRelatorio.setBackground(new Redondo(true));
        btRelatorio.setClickable(true);
        btRelatorio.setContentDescription("Relatar problema");
        // 0 makes enviarRelatorio use the current crash mark as the one to mark handled.
        btRelatorio.setOnClickListener(v -> enviarRelatorio(0));
        tvRotuloRelatorio = rotulo("Relatar problema");
        // The label is a separate view, so its clicks are forwarded to the round button.
        tvRotuloRelatorio.setOnClickListener(v -> {
            // performClick ignores the disabled state, so a report being prepared is checked here.
            if (btRelatorio.isEnabled()) {
                btRelatorio.performClick();
            }
        });

        btSobre = new View(this);
        btSobre.setBackground(new Redondo(false));
        btSobre.setClickable(true);
        btSobre.setContentDescription("Sobre");
        btSobre.setOnClickListener(v -> mostrarSobre());
        TextView rotuloSobre = rotulo("Sobre");
        rotuloSobre.setOnClickListener(v -> mostrarSobre());

        // Cartão do beta: selo, título e texto.
        LinearLayout cartao = new LinearLayout(this);
        cartao.setOrientation(LinearLayout.VERTICAL);
        cartao.setBackground(new Cartao());

        TextView selo = texto(fTitulo, PERGAMINHO, 0.22f);
        selo.setText("Beta aberto");
        selo.setAllCaps(true);
        // Must stay a GradientDrawable: escala casts the background to set its border for the
        // current k.
        GradientDrawable caixaSelo = new GradientDrawable();
        caixaSelo.setColor(FOGO);
        selo.setBackground(caixaSelo);

        TextView titulo = texto(fTitulo, OURO_CLARO, 0.03f);
        titulo.setText("Shinra no celular");

        TextView corpo = texto(fTextoForte, PERGAMINHO, 0.0f);
        corpo.setText("Esta versão ainda está em testes: pode ter erros e quedas. Se algo der "
                + "errado, toque em Relatar problema. A conta e os personagens são os mesmos do computador.");

        cartao.addView(selo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Added with default LinearLayout params, which escala casts to set top margins.
        cartao.addView(titulo);
        cartao.addView(corpo);

        // MATRIX scale type so the matrix built by enquadrarCapa is what is drawn.
        tela.capa = imagem("lancador/capa.jpg");
        tela.capa.setScaleType(ImageView.ScaleType.MATRIX);

        // Véus escurecem a capa à esquerda e embaixo, onde fica o texto.
        tela.veuEsq = new View(this);
        tela.veuEsq.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xB4140A08, 0x70140A08, 0x00140A08, 0x00140A08}));
        tela.veuBaixo = new View(this);
        tela.veuBaixo.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00140A08, 0xA0140A08, 0xF5140A08}));
        tela.logo = imagem("lancador/logo.png");
        // Stretching is safe because onMeasure sizes the logo with the drawable's own
        // height-to-width ratio.
        tela.logo.setScaleType(ImageView.ScaleType.FIT_XY);

        tela.cartao = cartao;
        tela.selo = selo;
        tela.titulo = titulo;
        tela.corpo = corpo;
        tela.linha = linha;
        tela.rotuloSobre = rotuloSobre;

        // Ordem de desenho: a capa no fundo, o resto por cima.
        for (View v : new View[]{
                tela.capa, tela.veuEsq, tela.veuBaixo, tela.logo, cartao,
                btRelatorio, tvRotuloRelatorio, btSobre, rotuloSobre, tvStatus, tvPercentual, barra,
                tvDetalhe, tvDica, tvAviso, btPrincipal, linha, tvVersao }) {
            // Children draw in the order they were added, so this list is also the stacking order.
            tela.addView(v);
        }

        tela.setBackgroundColor(TINTA);
        tela.setClipChildren(false);

        // Content is set before the insets listener is attached and insets are requested.
        setContentView(tela);
        bordas(tela);

        // tvVersao exists only from here on, which is why atualizarSubtitulo checks for null.
        atualizarSubtitulo();
        principal(null, null);
    }

    // Passa à Tela os recuos das barras do sistema e do recorte da câmera.
    private void bordas(final Tela t) {
        // Each inset is passed to Tela, which relayouts only when a value changed.
        t.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, top, r, b;
            // From R on, one call combines system bars and the display cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets s = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                l = s.left;
                top = s.top;
                r = s.right;
                b = s.bottom;
            } else {
                // Older path: system window insets, each raised to the cutout's safe inset on P
                // and later, e.g. a left inset of 0 with a safe cutout of 80 gives 80.
                l = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight();
                b = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout c = insets.getDisplayCutout();
                    if (c != null) {
                        l = Math.max(l, c.getSafeInsetLeft());
                        top = Math.max(top, c.getSafeInsetTop());
                        r = Math.max(r, c.getSafeInsetRight());
                        b = Math.max(b, c.getSafeInsetBottom());
                    }
                }
            }
            t.recuos(l, top, r, b);
            // Insets are returned unconsumed.
            return insets;
        });
        t.requestApplyInsets();
    }

    // --- fontes ---

    private void carregarFontes() {
        // Cinzel é variável: pede o peso 700 no eixo wght.
        fTitulo = null;
        // Typeface.Builder can throw or return null; both cases end in the bold serif fallback
        // below.
        try {
            fTitulo = new Typeface.Builder(getAssets(), "fontes/cinzel.ttf")
                    .setFontVariationSettings("'wght' 700").build();
        } catch (RuntimeException e) {
            Log.w(TAG, "fonte cinzel: " + e);
        }
        if (fTitulo == null) {
            fTitulo = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        }
        // Each text font falls back to a system family of its own if the asset cannot be loaded.
        fTexto = fonte("fontes/rajdhani-medio.ttf", Typeface.SANS_SERIF);
        fTextoForte = fonte("fontes/rajdhani-seminegrito.ttf", Typeface.SANS_SERIF);
        fNumero = fonte("fontes/rajdhani-negrito.ttf", Typeface.DEFAULT_BOLD);
    }

    /**
     * Any RuntimeException while loading is logged and the given fallback returned, so a missing
     * asset never stops the screen.
     */
    private Typeface fonte(String nome, Typeface reserva) {
        try {
            return Typeface.createFromAsset(getAssets(), nome);
        } catch (RuntimeException e) {
            Log.w(TAG, "fonte " + nome + ": " + e);
            return reserva;
        }
    }

    /**
     * Returns an ImageView even on failure, just without an image; enquadrarCapa and onMeasure
     * handle a missing drawable.
     */
    private ImageView imagem(String nome) {
        ImageView v = new ImageView(this);
        try (InputStream in = getAssets().open(nome)) {
            Bitmap bm = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode, which leaves the view empty.
            if (bm != null) {
                v.setImageBitmap(bm);
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.w(TAG, "arte " + nome + ": " + e);
        }
        return v;
    }

    /**
     * No text size is set here; escala sizes every text in pixels from k.
     */
    private TextView texto(Typeface f, int cor, float espacamento) {
        TextView v = new TextView(this);
        v.setTypeface(f);
        v.setTextColor(cor);
        v.setLetterSpacing(espacamento);
        // Without font padding the measured height is closer to the glyphs, which the vertical
        // stacking in onLayout depends on.
        v.setIncludeFontPadding(false);
        return v;
    }

    private TextView botaoTexto(String oQue) {
        TextView b = texto(fTextoForte, OURO, 0.02f);
        b.setText(oQue);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        b.setClickable(true);
        b.setFocusable(true);
        // Pressao paints only while pressed, so these look like plain text otherwise.
        b.setBackground(new Pressao());
        return b;
    }

    // Rótulo sob um botão redondo.
    private TextView rotulo(String oQue) {
        // Clickable so a tap on the label can be forwarded to its round button.
        TextView v = texto(fTextoForte, PERGAMINHO, 0.02f);
        v.setText(oQue);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setClickable(true);
        return v;
    }

    /**
     * A null text or null action disables the button, e.g. principal("Baixando", null) shows
     * "Baixando" greyed, and principal(null, null) shows "Jogar" greyed.
     */
    private void principal(String oQue, final Runnable quandoClicado) {
        if (oQue == null || quandoClicado == null) {
            // O botão continua visível mesmo apagado.
            btPrincipal.setText(oQue == null ? "Jogar" : oQue);
            btPrincipal.setOnClickListener(null);
            btPrincipal.setClickable(false);
            btPrincipal.setEnabled(false);
            btPrincipal.setTextColor(0xFF968064);
        } else {
            btPrincipal.setText(oQue);
            btPrincipal.setEnabled(true);
            // setOnClickListener also makes the view clickable again, undoing setClickable(false)
            // from the disabled branch.
            btPrincipal.setOnClickListener(v -> quandoClicado.run());
            btPrincipal.setTextColor(OURO_BRILHO);
        }
        // O texto mudou: reajusta o tamanho da letra para caber no botão.
        if (tela != null) {
            // Uses the current k; before the first measure k is 1, and escala calls this again
            // once the real k is known.
            tela.ajustarPrincipal();
        }
    }

    /**
     * Resets percent, detail, Detalhes and the hint, so any hint must be set after this call, as
     * baixar and atualizarApp do.
     */
    private void mostrar(String status, String detalhe, int cor) {
        tvStatus.setText(status);
        tvStatus.setTextColor(cor);
        tvDetalhe.setText(detalhe == null ? "" : detalhe);
        tvPercentual.setText("");
        // Um erro velho não sobrevive à troca de tela.
        detalheTecnico = null;
        btDetalhes.setVisibility(View.GONE);
        // Hides the hint; onLayout then skips its slot.
        dica(null);
    }

    private void dica(String textoDica) {
        tvDica.setText(textoDica == null ? "" : textoDica);
        // GONE rather than empty, so onLayout leaves no gap for it.
        tvDica.setVisibility(textoDica == null ? View.GONE : View.VISIBLE);
    }

    private void atualizarSubtitulo() {
        if (tvVersao == null) {
            return;
        }
        // Called at the end of montarTela and again in aoReceber.
        tvVersao.setText("versão " + versaoJogador(minhaVersaoNome())
                + (depuravel ? " · depuração" : ""));
    }

    /** Nome da versão para mostrar ao jogador: hífens viram espaços. */
    static String versaoJogador(String v) {
        // Example: "1.2-beta" becomes "1.2 beta"; null becomes "?".
        return v == null ? "?" : v.replace('-', ' ');
    }

    /**
     * Does nothing when no technical text is stored, e.g. after mostrar cleared it.
     */
    private void mostrarDetalhes() {
        if (detalheTecnico == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Detalhes do erro")
                .setMessage(detalheTecnico)
                .setPositiveButton("Fechar", null)
                .show();
    }

    /**
     * Shows the data version and total size only when a manifest was loaded in this round.
     */
    private void mostrarSobre() {
        StringBuilder sb = new StringBuilder();
        sb.append("Shinra para Android, versão ").append(versaoJogador(minhaVersaoNome()));
        if (depuravel) {
            sb.append(" (depuração)");
        }
        sb.append(".\nEsta versão ainda está em testes (beta aberto).\n\n");
        if (manifesto != null) {
            sb.append("Dados do jogo: ").append(manifesto.versaoDados)
              .append(" (").append(mb(manifesto.totalBytes)).append(")\n");
        } else {
            sb.append("Dados do jogo: ainda não conferidos\n");
        }
        if (urlManifesto != null) {
            sb.append("Servidor dos dados: ").append(urlManifesto.getHost());
        }

        new AlertDialog.Builder(this)
                .setTitle("Sobre")
                .setMessage(sb.toString())
                .setNeutralButton("Licenças", (d, w) -> mostrarLicencas())
                .setPositiveButton("Fechar", null)
                .show();
    }

    // --- desenho ---

    private int dp(int v) {
        // Example: density 2.75 turns 16 into 44 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // Layout próprio em pixels da arte de referência, escalados por k, respeitando os recuos.
    private final class Tela extends ViewGroup {
        /**
         * Fields filled by montarTela after construction; onMeasure and onLayout expect all of
         * them set.
         */
        ImageView capa;
        View cartao;
        TextView corpo;
        LinearLayout linha;
        ImageView logo;
        TextView rotuloSobre;
        TextView selo;
        TextView titulo;
        View veuBaixo;
        View veuEsq;
        // Recuos das barras do sistema e do recorte.
        int rl, rt, rr, rb;
        /**
         * Last usable size used for escala; -1 forces the next onMeasure to rescale.
         */
        private int ultimoW = -1, ultimoH = -1;

        Tela(Context c) {
            super(c);
        }

        /**
         * Only a real change relayouts, and it also resets the cache so k is recomputed for the
         * new usable area.
         */
        void recuos(int l, int top, int r, int b) {
            if (l != rl || top != rt || r != rr || b != rb) {
                rl = l;
                rt = top;
                rr = r;
                rb = b;
                ultimoW = -1;
                requestLayout();
            }
        }

        /**
         * Converts reference pixels to real pixels, e.g. k = 0.5 turns 820 into 410.
         */
        private int px(float t) {
            return Math.round(t * k);
        }

        // Recalcula k para a área útil e reaplica tamanhos, margens e sombras.
        private void escala(int tw, int th) {
            // k is the smaller of the two ratios, floored at 0.30, e.g. usable 2400×1080 gives
            // min(1.0, 1.14) = 1.0 and 1600×720 gives min(0.667, 0.762) = 0.667; the floor applies
            // below 630 wide or 324 tall.
            k = Math.max(0.30f, Math.min(th / REF_ALTURA, tw / REF_LARGURA));
            // Sizes in reference pixels, so at k = 0.667 a 34 becomes about 22.7 px.
            tamanho(tvStatus, 34);
            tamanho(tvPercentual, 40);
            tamanho(tvDetalhe, 36);
            tamanho(tvDica, 30);
            tamanho(tvAviso, 31);
            tamanho(tvVersao, 26);
            tamanho(tvRotuloRelatorio, 30);
            tamanho(rotuloSobre, 30);
            tamanho(selo, 26);
            tamanho(titulo, 52);
            tamanho(corpo, 36);
            corpo.setLineSpacing(px(2), 1f);
            // Every text button in the row gets the same size and side padding.
            for (int i = 0; i < linha.getChildCount(); i++) {
                TextView b = (TextView) linha.getChildAt(i);
                tamanho(b, 34);
                b.setPadding(px(26), 0, px(26), 0);
            }

            // Stroke width stays at least one pixel however small k gets.
            selo.setPadding(px(26), px(12), px(26), px(12));
            ((GradientDrawable) selo.getBackground()).setStroke(Math.max(1, px(3)), OURO_CLARO);
            ((LinearLayout.LayoutParams) titulo.getLayoutParams()).topMargin = px(20);
            ((LinearLayout.LayoutParams) corpo.getLayoutParams()).topMargin = px(10);

            cartao.setPadding(px(44), px(32), px(44), px(32));

            // Sombra para o texto se destacar sobre a capa.
            for (TextView v : new TextView[]{tvStatus, tvPercentual, tvDetalhe, tvDica,
                    tvAviso, tvRotuloRelatorio, rotuloSobre, tvVersao}) {
                // Shadow radius and offset scale with k, with a one-pixel minimum.
                v.setShadowLayer(Math.max(1f, 5f * k), 0, Math.max(1f, 2f * k), 0xCC000000);
            }
            btPrincipal.setShadowLayer(Math.max(1f, 3f * k), 0, Math.max(1f, 3f * k), 0xFF280802);

            // barraOuro bakes the border and inset widths from k, so a new drawable is needed at
            // each rescale.
            barra.setProgressDrawable(barraOuro());

            // Font size depends on k, so the main button text is refitted.
            ajustarPrincipal();
        }

        /**
         * Sets the size in raw pixels, so the system's text scale setting does not enlarge it.
         */
        private void tamanho(TextView v, float dp) {
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * k);
        }

        // Reduz a letra do botão principal até o texto caber na largura útil do botão.
        void ajustarPrincipal() {
            // Usable width is 680 minus 89.6 minus 20 reference pixels, 570.4·k, the fixed button
            // width less room for its slanted ends.
            float cap = k * 680f - k * 89.6f - k * 20f;
            float t = k * 50f;
            TextPaint p = new TextPaint(btPrincipal.getPaint());
            // Measured uppercased with the same locale because the button shows the text in
            // capitals.
            String s = String.valueOf(btPrincipal.getText()).toUpperCase(BR);
            // Starts at 50·k and shrinks by 7% per step until it fits; if nothing fits, the loop
            // ends at the first size not above 18·k, about 16.8·k, and that size is used.
            for (; t > k * 18f; t *= 0.93f) {
                p.setTextSize(t);
                if (p.measureText(s) <= cap) {
                    break;
                }
            }
            btPrincipal.setTextSize(TypedValue.COMPLEX_UNIT_PX, t);
        }

        // --- medição ---

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // The full spec size is taken in any mode, so the layout always fills what its parent
            // offers.
            int w = MeasureSpec.getSize(wSpec), h = MeasureSpec.getSize(hSpec);
            setMeasuredDimension(w, h);

            // Usable area excludes the insets and is at least 1, so k never becomes 0.
            int L = Math.max(1, w - rl - rr), T = Math.max(1, h - rt - rb);
            // escala resets sizes and drawables, so it runs only when the usable size changes.
            if (L != ultimoW || T != ultimoH) {
                ultimoW = L;
                ultimoH = T;
                escala(L, T);
            }

            exato(capa, w, h);
            exato(veuEsq, w, h);
            // The bottom veil is 560 reference pixels tall plus the bottom inset, reaching the
            // screen's bottom edge.
            exato(veuBaixo, w, px(560) + rb);

            // Logo com 820 de largura, mantendo a proporção da imagem.
            Drawable dl = logo.getDrawable();
            // Without a usable drawable a fixed ratio is used.
            float ql = (dl != null && dl.getIntrinsicWidth() > 0)
                    ? (float) dl.getIntrinsicHeight() / dl.getIntrinsicWidth() : 0.588f;
            exato(logo, px(820), Math.round(px(820) * ql));

            // The card is 960 wide and up to 400 tall; onLayout reads its measured height to keep
            // it above the bar.
            cartao.measure(View.MeasureSpec.makeMeasureSpec(px(960), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(px(400), View.MeasureSpec.AT_MOST));

            exato(btRelatorio, px(124), px(124));
            exato(btSobre, px(124), px(124));
            livre(tvRotuloRelatorio, px(360));
            livre(rotuloSobre, px(200));

            // Example at k = 1: L = 2100 gives 2100 − 1080 = 1020; L = 1300 would give 220, so the
            // 300 minimum applies.
            int larFaixa = larguraBarra(L);
            // 140 less than the bar, leaving room for the percent on the same baseline.
            livre(tvStatus, larFaixa - px(140)); // folga para o percentual
            livre(tvPercentual, px(160));
            exato(barra, larFaixa, px(30));
            livre(tvDetalhe, larFaixa);
            livre(tvDica, larFaixa);
            livre(tvAviso, larFaixa);
            // Same 680×140 size that ajustarPrincipal and onLayout assume.
            exato(btPrincipal, px(680), px(140));

            // The row may be up to 900 wide; onLayout centres its measured width under the button.
            linha.measure(View.MeasureSpec.makeMeasureSpec(px(900), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(px(56), View.MeasureSpec.EXACTLY));

            livre(tvVersao, px(600));
        }

        private int larguraBarra(int L) {
            return Math.max(px(300), L - px(960) - px(120));
        }

        /**
         * Negative sizes are clamped to 0.
         */
        private void exato(View v, int w, int h) {
            v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, w), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, h), View.MeasureSpec.EXACTLY));
        }

        /**
         * Width is a ceiling and height unlimited, so text wraps inside the width up to each
         * view's maxLines.
         */
        private void livre(View v, int w) {
            v.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, w), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        // --- posicionamento ---

        private void por(View v, int x, int y) {
            // Uses the size from onMeasure, so every child must be measured before it is placed.
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }

        /**
         * Positions everything from the usable origin (x0, y0) and usable size L×T, while the
         * cover and veils span the whole view.
         */
        @Override
        protected void onLayout(boolean mudou, int l, int top, int r, int b) {
            int W = r - l, H = b - top;
            int L = Math.max(1, W - rl - rr), T = Math.max(1, H - rt - rb);
            final int x0 = rl, y0 = rt;

            por(capa, 0, 0);
            // Cover placed at full size and then cropped by its image matrix.
            enquadrarCapa(W, H);
            por(veuEsq, 0, 0);
            por(veuBaixo, 0, H - veuBaixo.getMeasuredHeight());
            // The logo sits 40 reference pixels above the usable top.
            por(logo, x0 + px(40), y0 - px(40));

            // Linha base da barra de progresso; o cartão fica acima dela.
            int painelTopo = y0 + px(410);
            // The bar's baseline sits at 82.87% of the usable height, but never closer than 185·k
            // to the bottom. Example: T = 1080 and k = 1 gives y0 + 895 from both formulas. On
            // shorter screens the cap wins.
            int baseLogica = y0 + Math.round(T * 0.8287037f);
            int base = Math.min(baseLogica, y0 + T - px(185));
            // On short screens the card moves up so its bottom stays 75·k above the bar, e.g. k =
            // 0.667 and a 300 px card: y0 + 273 becomes 597 − 50 − 300 = y0 + 247.
            painelTopo = Math.min(painelTopo, base - px(75) - cartao.getMeasuredHeight());
            por(cartao, x0 + px(120), painelTopo);

            // Os dois botões redondos no canto superior direito.
            int ox = x0 + L;
            // ox is the right edge of the usable area; the round buttons are centred 360·k and
            // 150·k to its left (half of 124 is 62), and their labels are centred under them 194·k
            // below the top.
            por(btRelatorio, ox - px(360) - px(62), y0 + px(58));
            por(tvRotuloRelatorio, ox - px(360) - tvRotuloRelatorio.getMeasuredWidth() / 2, y0 + px(194));
            por(btSobre, ox - px(150) - px(62), y0 + px(58));
            por(rotuloSobre, ox - px(150) - rotuloSobre.getMeasuredWidth() / 2, y0 + px(194));

            // Left column at 120·k, the same x as the card.
            int centro = x0 + px(120);
            int lb = barra.getMeasuredWidth();
            // Barra, status acima dela e percentual alinhado à direita da barra.
            por(barra, centro, base);
            // Status sits 14·k above the bar and the percent 12·k above it, aligned to the bar's
            // right end.
            por(tvStatus, centro, base - px(14) - tvStatus.getMeasuredHeight());
            por(tvPercentual, centro + lb - tvPercentual.getMeasuredWidth(), base - px(12) - tvPercentual.getMeasuredHeight());

            // Texts stack below the 30·k bar plus an 18·k gap; the hint takes space only when
            // visible.
            int y = base + px(30) + px(18);
            por(tvDetalhe, centro, y);
            y += tvDetalhe.getMeasuredHeight() + px(8);
            if (tvDica.getVisibility() != View.GONE) {
                por(tvDica, centro, y);
                y += tvDica.getMeasuredHeight() + px(6);
            }
            por(tvAviso, centro, y);

            // Main button starts 800·k left of the right edge and 45·k above the bar's top; the
            // row sits 2·k below its 140·k height.
            int btx = ox - px(800), bty = base - px(45);
            por(btPrincipal, btx, bty);
            // Linha de botões de texto centrada sob o botão principal.
            por(linha, btx + (px(680) - linha.getMeasuredWidth()) / 2, bty + px(140) + px(2));

            // Version text is right-aligned 30·k from the right edge and 2·k above the bottom of
            // the usable area.
            por(tvVersao, ox - px(30) - tvVersao.getMeasuredWidth(), y0 + T - px(2) - tvVersao.getMeasuredHeight());
        }

        // Cobre a tela inteira, com o excedente horizontal cortado 62% à esquerda e centrada na vertical.
        private void enquadrarCapa(int W, int H) {
            Drawable d = capa.getDrawable();
            // No image or no intrinsic size: the matrix is left unchanged.
            if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
            // The larger ratio makes the image cover both directions, e.g. a 2000×1000 image on a
            // 2400×1080 view gets s = 1.2 and becomes 2400×1200.
            float s = Math.max((float) W / d.getIntrinsicWidth(), (float) H / d.getIntrinsicHeight());
            Matrix m = new Matrix();
            m.setScale(s, s);
            // Extra width is split 62% left and 38% right, e.g. 400 px too wide cuts 248 on the
            // left; extra height is split evenly, so the example above shifts up by 60.
            m.postTranslate((W - d.getIntrinsicWidth() * s) * 0.62f, (H - d.getIntrinsicHeight() * s) * 0.5f);
            capa.setImageMatrix(m);
        }
    }

    /**
     * Translucent card fill with gold brackets at the four corners; stroke width and bracket
     * length follow k at draw time.
     */
    private final class Cartao extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xC8140A08);
            canvas.drawRect(b, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, 3f * k));
            p.setColor(OURO);
            float d = 34f * k;
            // Corners are drawn inset by half the stroke so the lines stay inside the bounds.
            float h = p.getStrokeWidth() / 2f;
            float l = b.left + h, t = b.top + h, r = b.right - h, bo = b.bottom - h;
            canto(canvas, l, t, d, d);
            canto(canvas, r, t, -d, d);
            canto(canvas, l, bo, d, -d);
            canto(canvas, r, bo, -d, -d);
        }

        /**
         * The signs of dx and dy choose the direction, e.g. the top-right call (r, t, −d, d) draws
         * down from the corner and then to the left.
         */
        private void canto(Canvas c, float x, float y, float dx, float dy) {
            c.drawLine(x, y + dy, x, y, p);
            c.drawLine(x, y, x + dx, y, p);
        }

        /**
         * Alpha and color filters are ignored; colors are fixed.
         */
        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter f) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Hexagonal button background whose colors follow the view's enabled and pressed states.
     */
    private final class Chanfro extends Drawable {
        private final Paint fundo = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fio = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path fora = new Path();
        private final Path dentro = new Path();
        private final Path brilho = new Path();
        private boolean ativo, apertado;

        @Override
        protected void onBoundsChange(Rect b) {
            forma(fora, b, 0);
            forma(dentro, b, 12f * k);
            forma(brilho, b, -10f * k);
        }

        private void forma(Path p, Rect b, float folga) {
            // Point depth is 32% of the height, e.g. 680×140 bounds give 44.8, so the top edge
            // runs from x 44.8 to 635.2 and the side points sit at y 70.
            float c = b.height() * 0.32f;
            float l = b.left + folga * 1.2f, r = b.right - folga * 1.2f;
            float t = b.top + folga, bo = b.bottom - folga;
            float meio = b.top + b.height() / 2f;
            p.reset();
            p.moveTo(b.left + c + folga * 0.4f, t);
            p.lineTo(b.right - c - folga * 0.4f, t);
            p.lineTo(r, meio);
            p.lineTo(b.right - c - folga * 0.4f, bo);
            p.lineTo(b.left + c + folga * 0.4f, bo);
            p.lineTo(l, meio);
            p.close();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The outer glow is drawn only while the button is enabled.
            if (ativo) {
                fundo.setShader(null);
                fundo.setColor(0x40C63D1E);
                fundo.setStyle(Paint.Style.FILL);
                canvas.drawPath(brilho, fundo);
            }

            int topo, fundoG;
            if (ativo) {
                topo = apertado ? 0xFF7A220E : 0xFF962A12;
                fundoG = apertado ? 0xFF4A1206 : 0xFF5C1608;
            } else {
                topo = 0xFF3A281E;
                fundoG = 0xFF20140E;
            }
            // Opaque white so only the shader sets the colors and the paint adds no transparency.
            fundo.setColor(0xFFFFFFFF);
            fundo.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    topo, fundoG, Shader.TileMode.CLAMP));
            canvas.drawPath(fora, fundo);

            fio.setStyle(Paint.Style.STROKE);
            fio.setStrokeWidth(Math.max(1f, 4f * k));
            fio.setColor(ativo ? OURO : 0xFF6E563C);
            canvas.drawPath(fora, fio);
            fio.setStrokeWidth(Math.max(1f, 2f * k));
            fio.setColor(ativo ? OURO_FUNDO : 0xFF503E2C);
            canvas.drawPath(dentro, fio);
        }

        @Override
        protected boolean onStateChange(int[] estado) {
            // Enabled and pressed are read from the state set; true is returned only when one of
            // them changed, which triggers a redraw.
            boolean a = false, p = false;
            for (int s : estado) {
                if (s == android.R.attr.state_enabled) {
                    a = true;
                }
                if (s == android.R.attr.state_pressed) {
                    p = true;
                }
            }
            boolean mudou = a != ativo || p != apertado;
            ativo = a;
            apertado = p;
            if (mudou) {
                invalidateSelf();
            }
            return mudou;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter f) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Round corner button; the flag picks the report icon or the information icon.
     */
    private final class Redondo extends Drawable {
        private final boolean bandeira;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean apertado;

        Redondo(boolean b) {
            bandeira = b;
        }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // The circle is inset by half the border so the stroke stays inside the bounds.
            float raio = Math.min(b.width(), b.height()) / 2f;
            float borda = Math.max(1f, 3f * k);

            p.setStyle(Paint.Style.FILL);
            p.setColor(apertado ? 0xE0402418 : 0xC8140A08);
            c.drawCircle(cx, cy, raio - borda / 2f, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(borda);
            p.setColor(OURO_FUNDO);
            c.drawCircle(cx, cy, raio - borda / 2f, p);

            // Icon size is 42% of the radius.
            float r = raio * 0.42f;
            p.setColor(OURO_CLARO);
            if (bandeira) {
                // Ícone de bandeira.
                p.setStrokeWidth(Math.max(1f, 6f * k));
                c.drawLine(cx - r * 0.7f, cy - r, cx - r * 0.7f, cy + r * 1.05f, p);
                Path pano = new Path();
                pano.moveTo(cx - r * 0.7f, cy - r);
                pano.lineTo(cx + r, cy - r * 0.75f);
                pano.lineTo(cx + r * 0.55f, cy - r * 0.3f);
                pano.lineTo(cx + r, cy + r * 0.15f);
                pano.lineTo(cx - r * 0.7f, cy + r * 0.15f);
                pano.close();
                p.setStyle(Paint.Style.FILL);
                c.drawPath(pano, p);
            } else {
                // Ícone de informação.
                p.setStrokeWidth(Math.max(1f, 5f * k));
                c.drawCircle(cx, cy, r, p);
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, cy - r * 0.55f, Math.max(1.5f, 5f * k), p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, 7f * k));
                c.drawLine(cx, cy - r * 0.15f, cx, cy + r * 0.6f, p);
            }
        }

        @Override
        protected boolean onStateChange(int[] estado) {
            // Only the pressed state matters, which switches the fill to a lighter color.
            boolean p = false;
            for (int s : estado) {
                if (s == android.R.attr.state_pressed) {
                    p = true;
                }
            }
            boolean mudou = p != apertado;
            apertado = p;
            if (mudou) {
                invalidateSelf();
            }
            return mudou;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter f) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // Fundo pintado só enquanto o botão de texto está apertado.
    private final class Pressao extends Drawable {
        /**
         * Reused paint; the rounded rectangle follows the view bounds with a corner radius of 8·k.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean apertado;

        @Override
        public void draw(Canvas canvas) {
            if (!apertado) {
                return;
            }
            p.setColor(0x40E2AD64);
            canvas.drawRoundRect(new RectF(getBounds()), 8f * k, 8f * k, p);
        }

        @Override
        protected boolean onStateChange(int[] estado) {
            boolean p = false;
            for (int s : estado) {
                if (s == android.R.attr.state_pressed) {
                    p = true;
                }
            }
            boolean mudou = p != apertado;
            apertado = p;
            if (mudou) {
                invalidateSelf();
            }
            return mudou;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter f) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // Barra de progresso dourada: fundo com borda e preenchimento recortado pelo progresso.
    private Drawable barraOuro() {
        // Dark border layer drawn under the gold fill.
        GradientDrawable borda = new GradientDrawable();
        borda.setColor(0xE60C0604);
        borda.setStroke(Math.max(1, Math.round(2 * k)), OURO_FUNDO);
        GradientDrawable preench = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{OURO_CLARO, OURO, 0xFF9A6A30});
        // The fill is inset so the border stays visible around it.
        InsetDrawable recuado = new InsetDrawable(preench, Math.max(1, Math.round(3 * k)));
        // ProgressBar sets the level of this layer from the progress, which clips the fill from
        // the left.
        ClipDrawable barra = new ClipDrawable(recuado, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable camadas = new LayerDrawable(new Drawable[]{borda, barra});
        // The ids let ProgressBar find the background and progress layers.
        camadas.setId(0, android.R.id.background);
        camadas.setId(1, android.R.id.progress);
        return camadas;
    }

    // Progresso do download com velocidade e tempo restante estimados.
    private void mostrarProgresso(long f, long total) {
        // Bar and percent are set on each call; the detail line adds speed and time left once
        // there is enough history.
        barra.setProgress(permil(f, total));

        // Samples are [time in ms, bytes done]; old ones leave the front of the queue.
        long agora = System.currentTimeMillis();
        amostras.addLast(new long[]{agora, f});
        // Descarta amostras com mais de 30 s, mantendo ao menos duas.
        while (amostras.size() > 2 && agora - amostras.peekFirst()[0] > 30_000) {
            amostras.removeFirst();
        }
        // The oldest kept sample is the start of the speed window.
        long[] primeira = amostras.peekFirst();
        double vel = 0;
        // Só estima a velocidade com pelo menos um segundo de intervalo.
        if (primeira != null && agora - primeira[0] >= 1000 && f > primeira[1]) {
            // Example: 10 MB at the first sample and 50 MB twenty seconds later gives 2 MB/s; with
            // 250 MB total, 200 MB left is 100 s, shown as "1 min".
            vel = (f - primeira[1]) * 1000d / (agora - primeira[0]);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(mb(f)).append(" de ").append(mb(total));
        tvPercentual.setText((permil(f, total) / 10) + "%");
        // With no estimate yet, only bytes done and total are shown.
        if (vel > 0) {
            sb.append(" · ").append(mb((long) vel)).append("/s");
            sb.append(" · falta ").append(tempo((long) ((total - f) / vel)));
        }
        tvDetalhe.setText(sb.toString());
    }

    /**
     * Keeps the screen on during checks and downloads; every path that leaves the busy state turns
     * it off.
     */
    private void telaLigada(boolean ligar) {
        if (ligar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Every worker result goes through here and runs on the main thread, or is dropped once the
     * activity is destroyed.
     */
    private void naTela(Runnable r) {
        ui.post(() -> {
            if (!destruida) {
                r.run();
            }
        });
    }

    /**
     * Called from worker threads after each stage; with no index loaded yet nothing happens, and
     * write errors are only logged.
     */
    private void gravarIndice() {
        Indice i = indice;
        if (i == null) {
            return;
        }
        try {
            i.gravar();
        } catch (IOException e) {
            Log.w(TAG, "indice: " + e);
        }
    }

    // --- config e assets ---

    private String lerConfig() {
        // Keys: url_manifesto (required), permitir_http ("1" enables http), sabor; a missing url
        // becomes an empty string, which fails to parse and is reported as an invalid config.
        try {
            Properties p = new Properties();
            try (InputStream in = getAssets().open("lancador.properties")) {
                p.load(in);
            }
            urlManifesto = new URL(p.getProperty("url_manifesto", "").trim());
            permitirHttp = "1".equals(p.getProperty("permitir_http", "0").trim());
            sabor = p.getProperty("sabor", "live").trim();
            String esquema = urlManifesto.getProtocol();
            // https always passes; http only when the config enabled it.
            boolean protocoloOk = "https".equals(esquema) || (permitirHttp && "http".equals(esquema));
            if (!protocoloOk) {
                // Só https, a não ser que a config libere http.
                return "Endereço dos dados inválido no app (" + esquema + ").";
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return "Configuração do app ausente ou inválida (" + e.getMessage() + ").";
        }
    }

    /**
     * Reads a whole asset, failing once the collected bytes exceed the limit.
     */
    private byte[] lerAsset(String nome, int limite) throws IOException {
        try (InputStream in = getAssets().open(nome)) {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            byte[] buf = new byte[16 << 10];
            int n;
            while ((n = in.read(buf)) >= 0) {
                saida.write(buf, 0, n);
                // Checked after each 16 KiB read, e.g. with a limit of 4096 a 5000-byte asset
                // fails after its first chunk.
                if (saida.size() > limite) {
                    throw new IOException(nome + " grande demais");
                }
            }
            return saida.toByteArray();
        }
    }

    private int minhaVersao() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On P and later the long version code is cast to int; any failure returns 0, which
            // makes any positive manifest version count as newer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Used only for display, with "?" when it cannot be read.
     */
    private String minhaVersaoNome() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    // Rede ativa medida; sem gerenciador conta como não medida, e um erro conta como medida.
    private boolean redeMedida() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no manager the network counts as unmetered; an exception counts as metered.
            return cm != null && cm.isActiveNetworkMetered();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Clamped to 0..1000; with total 0 or less it returns 1000, e.g. 3 of 7 gives 428.
     */
    private static int permil(long parte, long total) {
        if (total <= 0) {
            return 1000;
        }
        return (int) Math.max(0, Math.min(1000, parte * 1000 / total));
    }

    /**
     * Binary units with the pt-BR decimal comma, e.g. 1610612736 gives "1,50 GB", 5242880 gives
     * "5,0 MB", 1500 gives "1 KB" and a negative value "0 KB".
     */
    static String mb(long bytes) {
        if (bytes >= (1L << 30)) {
            return String.format(BR, "%.2f GB", bytes / (double) (1L << 30));
        }
        if (bytes >= (1L << 20)) {
            return String.format(BR, "%.1f MB", bytes / (double) (1L << 20));
        }
        return String.format(BR, "%d KB", Math.max(0, bytes >> 10));
    }

    /**
     * Rounds down, e.g. 59 gives "59 s", 150 gives "2 min", and anything from 3600 on is shown as
     * more than an hour.
     */
    private static String tempo(long seg) {
        if (seg < 60) {
            return seg + " s";
        }
        if (seg < 3600) {
            return (seg / 60) + " min";
        }
        return "mais de 1 h";
    }
}
