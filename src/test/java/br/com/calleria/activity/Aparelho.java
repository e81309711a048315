/*
 * Base class for the Robolectric tests; it builds the device state and the text view of the screen
 * that the tests assert on. Once per test class, it starts stubs/ServicoVersao.java in a separate
 * JVM on a free port and keeps its URL in host. Before each test, it wipes the database files and
 * empresas.dat, points external storage under target, sets the default ANDROID_ID and creates the
 * jcomsoft database aimed at host. The static helpers install or remove the main package in the
 * shadow package manager and start FrmPrincipal with permissions granted. Others pump the main
 * looper until a condition holds, render the screen as text with tela and tap a button by its
 * label. esperar, tocar and the tests all report failures through tela.
 */
package br.com.calleria.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import br.com.calleria.update.R;

/**
 * A parte do aparelho, para o início (Iniciar) e os testes, que partem desta classe: o stand-in
 * do web service, os dados do aplicativo principal br.com.calleria, o id do aparelho e a tela.
 */
public abstract class Aparelho {

    public static final String APP = "br.com.calleria";
    /**
     * One .sqlite3 file per empresa lives here; apagarDados deletes every file in the folder.
     */
    public static final File BANCOS = new File("/data/data/br.com.calleria/databases");
    public static final File EMPRESAS = new File("/sdcard/JCOM/empresas.dat");

    /**
     * Every process started by novoServico, including the extra ones a test starts itself, so
     * pararServico can destroy them all after the class.
     */
    static final List<Process> processos = new ArrayList<>();
    /**
     * Set once per test class; it keeps the trailing slash the service prints, so tests append
     * paths such as "apk/droid1502.apk" directly.
     */
    static String host;

    @BeforeClass
    public static void iniciarServico() throws Exception {
        host = novoServico();
    }

    @AfterClass
    public static void pararServico() {
        processos.forEach(Process::destroy);
    }

    @Before
    public void prepararAparelho() throws Exception {
        // The wipe comes first so criarBanco and the tests start from no databases and no
        // empresas.dat; the id is set before any activity is built.
        apagarDados();
        montarArmazenamento();
        definirId("A1B2C3D4E5F60001");
        criarBanco("jcomsoft", host);
    }

    @After
    public void limparAparelho() {
        apagarDados();
    }

    /** Inicia stubs/ServicoVersao.java numa porta livre e devolve a sua URL. */
    public static String novoServico() throws Exception {
        // Uses the same Java binary to run the single source file; "0" asks for a free port, and
        // stderr is merged so a startup error shows in the line read below.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ServicoVersao.java", "0").redirectErrorStream(true).start();
        processos.add(p);
        // Blocks until the child prints its first line; it is null if the child exits without
        // printing.
        String linha = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (linha == null || !linha.contains("http://")) {
            throw new IllegalStateException("ServicoVersao não iniciou: " + linha);
        }
        return linha.substring(linha.indexOf("http://"));
    }

    /** O banco do aplicativo principal de uma empresa, de stubs/calleria.sql, apontando para o host. */
    public static void criarBanco(String empresa, String host) throws Exception {
        BANCOS.mkdirs();
        File arquivo = new File(BANCOS, empresa + ".sqlite3");
        // Deleting first makes the script run against a fresh file, so repeated calls for the same
        // empresa do not collide with existing tables.
        arquivo.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(arquivo, null);
        String sql = new String(Files.readAllBytes(Paths.get("stubs/calleria.sql")), StandardCharsets.UTF_8);
        // Whole-line "--" comments are dropped and the rest is split on every ";". A semicolon
        // inside a string literal in calleria.sql would therefore cut a statement in two.
        for (String comando : sql.replaceAll("(?m)^--.*$", "").split(";")) {
            // Skips the empty pieces, such as the one after the last semicolon.
            if (!comando.trim().isEmpty()) {
                db.execSQL(comando);
            }
        }
        // This only changes an existing row, so calleria.sql must insert
        // HostComunicacaoWebServicesUpdate for the host to be stored.
        db.execSQL("UPDATE TB_PARAMETROS SET VALOR = ? WHERE NOME = ?",
                new Object[]{host, "HostComunicacaoWebServicesUpdate"});
        db.close();
    }

    /** Os bancos das empresas e a lista delas em empresas.dat. */
    public static void criarEmpresas(String host, String... empresas) throws Exception {
        // Every listed empresa gets its own database aimed at the same host. empresas.dat then
        // holds the names one per line with no trailing newline, e.g. "emp1\nemp2".
        for (String empresa : empresas) {
            criarBanco(empresa, host);
        }
        EMPRESAS.getParentFile().mkdirs();
        Files.write(EMPRESAS.toPath(), String.join("\n", empresas).getBytes(StandardCharsets.UTF_8));
    }

    public static String parametro(String empresa, String nome) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(BANCOS, empresa + ".sqlite3").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = db.rawQuery("SELECT VALOR FROM TB_PARAMETROS WHERE NOME = ?", new String[]{nome})) {
            // Gives null when no row has that name; the first row wins if there are several.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    public static void apagarDados() {
        File[] bancos = BANCOS.listFiles();
        // listFiles gives null when the folder does not exist yet, as on the first run.
        for (File f : bancos == null ? new File[0] : bancos) {
            f.delete();
        }
        EMPRESAS.delete();
    }

    /** Como num aparelho, um só armazenamento externo, com as pastas públicas (Download) nele. */
    public static void montarArmazenamento() {
        // The same absolute folder backs both the external storage and the public directories, so
        // the Download folder the tests read lies inside it.
        Path armazenamento = Paths.get("target", "armazenamento-externo").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(armazenamento);
        ShadowEnvironment.setExternalStoragePublicDirectory(armazenamento);
    }

    public static void definirId(String id) {
        Context contexto = RuntimeEnvironment.getApplication();
        // The value stays in Robolectric's settings until the next call; tests change it mid-test
        // to switch devices.
        Settings.Secure.putString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Instala o aplicativo principal na versão dada, ou o remove com null. */
    public static void instalar(Integer versaoCode) {
        Context contexto = RuntimeEnvironment.getApplication();
        // Removing first lets a second call replace the installed version, and with null nothing
        // more happens.
        shadowOf(contexto.getPackageManager()).removePackage(APP);
        if (versaoCode != null) {
            PackageInfo p = new PackageInfo();
            p.packageName = APP;
            p.versionCode = versaoCode;
            // Integer division gives the major number, e.g. 1401 becomes "v14" and 1502 becomes
            // "v15".
            p.versionName = "v" + (versaoCode / 100);
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = APP;
            shadowOf(contexto.getPackageManager()).installPackage(p);
        }
    }

    /** Android inicia FrmPrincipal, que pede as permissões; o usuário as concede. */
    public static FrmPrincipal iniciar() {
        FrmPrincipal principal = Robolectric.buildActivity(FrmPrincipal.class).setup().get();
        // Drains every intent FrmPrincipal has started for result so far, such as the permission
        // request, so the next one a test takes is what FrmPrincipal starts afterwards.
        while (shadowOf(principal).getNextStartedActivityForResult() != null) {
            // o pedido de permissões
        }
        // Answers with the request code FrmPrincipalTest asserts and a single granted result; the
        // permission names are left empty.
        principal.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        return principal;
    }

    /** Roda a fila principal até a condição valer (as tarefas e a rede vão em outras threads). */
    public static void esperar(BooleanSupplier condicao) throws InterruptedException {
        // Allows a 30 second deadline. Each pass idles the looper before testing, so work posted
        // to the main thread is seen without a sleep; the 20 ms sleep gives the background threads
        // time.
        long fim = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fim) {
                // With a null activity, tela shows only the open dialog, if any.
                throw new AssertionError("Tempo esgotado; a tela mostra:\n" + tela(null));
            }
            Thread.sleep(20);
        }
    }

    public static AlertDialog dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so waiting for dialogo() != null after closing one
        // waits for a new one.
        return d != null && d.isShowing() ? d : null;
    }

    /** O que a tela mostra: o título, as linhas de andamento e os botões de FrmAtualizar, e o diálogo aberto. */
    public static String tela(Activity atividade) {
        StringBuilder s = new StringBuilder();
        // Only FrmAtualizar has its rows and buttons rendered; any other activity contributes only
        // the dialog and the closed line.
        if (atividade instanceof FrmAtualizar) {
            FrmAtualizar a = (FrmAtualizar) atividade;
            s.append("Título: ").append(((TextView) a.findViewById(R.id.JanelaCustomizada_titulo)).getText()).append('\n');
            for (int i = 0; i < a.llAndamento.getChildCount(); i++) {
                View item = a.llAndamento.getChildAt(i);
                ImageView img = item.findViewById(R.id.frm_main_list_conexao_img_ok);
                // Gives "..." while the row's spinner is visible, otherwise the resource name of
                // the shown image (e.g. "ic_ok"), otherwise an empty string. So "[...]" in the
                // text means a step is still running, which pronta and aquietar wait out.
                String estado = item.findViewById(R.id.frm_main_list_conexao_progress).getVisibility() == View.VISIBLE
                        ? "..." : img.getVisibility() == View.VISIBLE && img.getDrawable() != null
                        ? a.getResources().getResourceEntryName(shadowOf(img.getDrawable()).getCreatedFromResId()) : "";
                TextView sub = item.findViewById(R.id.frm_main_list_conexao_tvInfoSubTitulo);
                // Builds a row such as "  [ic_ok] Versão instalada | v14 Release: 14.1"; the " |
                // subtitle" part appears only when the subtitle is visible.
                s.append("  [").append(estado).append("] ")
                        .append(((TextView) item.findViewById(R.id.frm_main_list_conexao_tvInfo)).getText())
                        .append(sub.getVisibility() == View.VISIBLE ? " | " + sub.getText() : "").append('\n');
            }
            // Lists only visible buttons, and a disabled one is marked, e.g. "  <Instalar
            // (desabilitado)>".
            for (Button b : new Button[]{a.bConectar, a.bCancelar}) {
                if (b.getVisibility() == View.VISIBLE) {
                    s.append("  <").append(b.getText()).append(b.isEnabled() ? ">" : " (desabilitado)>");
                }
            }
            s.append('\n');
        }
        AlertDialog d = dialogo();
        if (d != null) {
            // Renders e.g. "Diálogo: Confirmação | Deseja realmente sair?  <Sim>  <Não>".
            s.append("Diálogo: ").append(shadowOf(d).getTitle()).append(" | ").append(shadowOf(d).getMessage());
            for (int botao : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (d.getButton(botao).getVisibility() == View.VISIBLE) {
                    s.append("  <").append(d.getButton(botao).getText()).append('>');
                }
            }
            s.append('\n');
        }
        if (atividade != null && atividade.isFinishing()) {
            s.append("(").append(atividade.getClass().getSimpleName()).append(" fechada)\n");
        }
        return s.toString();
    }

    /** Toca o botão do diálogo aberto, ou de FrmAtualizar, que tem esse rótulo. */
    public static void tocar(Activity atividade, String rotulo) {
        AlertDialog d = dialogo();
        // An open dialog takes precedence: while one shows, FrmAtualizar's own buttons cannot be
        // tapped. With no dialog and another activity type, no button qualifies and the call
        // fails.
        Button[] botoes = d != null
                ? new Button[]{d.getButton(AlertDialog.BUTTON_POSITIVE), d.getButton(AlertDialog.BUTTON_NEGATIVE)}
                : atividade instanceof FrmAtualizar
                ? new Button[]{((FrmAtualizar) atividade).bConectar, ((FrmAtualizar) atividade).bCancelar}
                : new Button[0];
        for (Button b : botoes) {
            // Needs an exact label on a visible, enabled button. Idling afterwards runs what the
            // click posted before the caller checks the screen.
            if (b.getVisibility() == View.VISIBLE && b.isEnabled() && b.getText().toString().equals(rotulo)) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("Nenhum botão <" + rotulo + "> na tela:\n" + tela(atividade));
    }
}
