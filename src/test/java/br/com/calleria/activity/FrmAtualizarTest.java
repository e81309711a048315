/*
 * Robolectric tests of FrmAtualizar, driven as FrmPrincipal opens it. abrir installs the given
 * version, starts FrmPrincipal and takes the intent it starts for result. It builds FrmAtualizar
 * from that intent and waits until no step is running. The tests compare the rendered screen for
 * each installed version and follow the install flow down to the installer intent and the database
 * flags. They also cover download failures, reinstalling through package removal, the installer's
 * result and the exit confirmation. All rely on the per-test device state and the class-wide
 * service that Aparelho prepares.
 */
package br.com.calleria.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FrmAtualizarTest extends Aparelho {

    /**
     * Kept so a test can hand FrmAtualizar's result back to the FrmPrincipal that opened it.
     */
    FrmPrincipal principal;

    /** FrmPrincipal abre FrmAtualizar como GetConfiguracao faz, com o app principal na versão dada. */
    FrmAtualizar abrir(Integer instalada) throws Exception {
        instalar(instalada);
        principal = iniciar();
        FrmAtualizar atualizar = Robolectric.buildActivity(FrmAtualizar.class, proxima(principal).intent).setup().get();
        esperar(() -> pronta(atualizar));
        return atualizar;
    }

    static boolean pronta(FrmAtualizar a) {
        // Ready means Cancel is enabled and no row shows the running spinner.
        return a.bCancelar.isEnabled() && !tela(a).contains("[...]");
    }

    static ShadowActivity.IntentForResult proxima(Activity atividade) throws Exception {
        // Peeking does not consume the intent, so the wait leaves it in place for the get below,
        // which removes it.
        esperar(() -> shadowOf(atividade).peekNextStartedActivityForResult() != null);
        return shadowOf(atividade).getNextStartedActivityForResult();
    }

    static String titulo = "Título: Update v2020.07.08\n  [ic_ok] Verificando a versão disponível | Obtendo informações\n";

    @Test
    public void mostraTituloVersoesEBotaoConformeOAppInstalado() throws Exception {
        // With nothing installed it offers Instalar, 1502 offers only Sair, the older 1401 offers
        // Atualizar and the newer 1601 offers Reinstalar. Each abrir replaces the installed
        // version because instalar removes the package first.
        assertEquals(titulo + "  [ic_ok]  Versão que será instalada, toque no botão Instalar para iniciar! | v15 Release: 15.2\n"
                + "  <Instalar>  <Sair>\n", tela(abrir(null)));
        assertEquals(titulo + "  [ic_atencao] Versão instalada correta, não é necessário atualizar! | v15 Release: 15.2\n"
                + "  <Sair>\n", tela(abrir(1502)));
        assertEquals(titulo + "  [ic_ok] Versão instalada | v14 Release: 14.1\n"
                + "  [ic_ok] Versão que será usada para atualização, toque no botão Atualizar para iniciar! | v15 Release: 15.2\n"
                + "  <Atualizar>  <Sair>\n", tela(abrir(1401)));
        assertEquals(titulo + "  [ic_ok] Versão instalada | v16 Release: 16.1\n"
                + "  [ic_ok] Versão que deveria estar instalada | v15 Release: 15.2\n"
                + "  [ic_atencao] A versão instalada no momento não é adequada, toque em Reinstalar para instalar a versão correta! | Versão Incorreta\n"
                + "  <Reinstalar>  <Sair>\n", tela(abrir(1601)));
    }

    /** Baixa o APK, marca os parâmetros e entrega ao instalador; devolve o pedido ao instalador. */
    ShadowActivity.IntentForResult instalarPelaTela(Integer instalada, String botao) throws Exception {
        FrmAtualizar atualizar = abrir(instalada);
        tocar(atualizar, botao);
        ShadowActivity.IntentForResult instalador = proxima(atualizar);
        // The APK must land in the public Download folder under the file name from the served URL,
        // byte for byte equal to stubs/apk/droid1502.apk.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "droid1502.apk");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/apk/droid1502.apk")), Files.readAllBytes(apk.toPath()));
        assertEquals(999, instalador.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, instalador.intent.getAction());
        assertEquals("br.com.calleria.update.provider", instalador.intent.getData().getAuthority());
        // Reads through the content URI to check the provider opens the downloaded file; the size
        // must match.
        assertEquals(apk.length(), atualizar.getContentResolver().openInputStream(instalador.intent.getData()).available());
        return instalador;
    }

    @Test
    public void instalarBaixaMarcaOsBancosDasEmpresasEChamaOInstalador() throws Exception {
        // With empresas.dat listing emp1 and emp2, all three flags become "1" in both. jcomsoft,
        // which prepararAparelho created but the list leaves out, keeps AplicativoAtualizado at
        // "0".
        criarEmpresas(host, "emp1", "emp2");
        instalarPelaTela(null, "Instalar");
        for (String empresa : new String[]{"emp1", "emp2"}) {
            for (String nome : new String[]{"ArquivoFullProximaConexao", "ConexaoCompletaObrigatoria", "AplicativoAtualizado"}) {
                assertEquals("1", parametro(empresa, nome));
            }
        }
        assertEquals("0", parametro("jcomsoft", "AplicativoAtualizado"));
    }

    @Test
    public void semListaDeEmpresasAtualizarMarcaOBancoPadrao() throws Exception {
        // Without empresas.dat, the jcomsoft database is the one marked.
        instalarPelaTela(1401, "Atualizar");
        assertEquals("1", parametro("jcomsoft", "ArquivoFullProximaConexao"));
        assertEquals("1", parametro("jcomsoft", "ConexaoCompletaObrigatoria"));
        assertEquals("1", parametro("jcomsoft", "AplicativoAtualizado"));
    }

    @Test
    public void falhasDoDownloadMostramSuaLinhaEInstalarTentaDeNovo() throws Exception {
        File destino = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "droid1502.apk");
        destino.delete();
        // A directory at the target path makes writing fail; deleting it lets the second tap on
        // Instalar reach the installer.
        destino.mkdirs(); // uma pasta no lugar do arquivo: a gravação falha
        FrmAtualizar semGravar = abrir(null);
        tocar(semGravar, "Instalar");
        esperar(() -> tela(semGravar).contains("[ic_error] Falha ao gravar o arquivo baixado | "));
        destino.delete();
        tocar(semGravar, "Instalar");
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, proxima(semGravar).intent.getAction());

        // This id leads to the download error row that the service answers with.
        definirId("A1B2C3D4E5F60004");
        FrmAtualizar atualizar = abrir(null);
        tocar(atualizar, "Instalar");
        esperar(() -> tela(atualizar).contains("[ic_error] Falha ao baixar o arquivo do servidor | Falha ao baixar o arquivo\n"));

        // A second service serves the version check, and then its process (the last one added) is
        // killed before the tap. The download cannot connect, and no installer is started. The
        // expected text has two spaces before the bar.
        String parado = novoServico();
        criarBanco("jcomsoft", parado);
        definirId("A1B2C3D4E5F60001");
        FrmAtualizar semServidor = abrir(null);
        processos.get(processos.size() - 1).destroyForcibly().waitFor();
        tocar(semServidor, "Instalar");
        esperar(() -> tela(semServidor).contains("[ic_error] Falha ao tentar baixar o arquivo do servidor  | Falha ao baixar o arquivo\n"));
        assertNull(shadowOf(semServidor).peekNextStartedActivityForResult());
    }

    @Test
    public void reinstalarRemoveOAppEDepoisBaixaOuVerificaDeNovo() throws Exception {
        // Reinstalar first asks the system to remove the package with request code 888. A cancel
        // brings back the check and the same button; a successful removal leads straight to the
        // installer.
        FrmAtualizar atualizar = abrir(1601);
        tocar(atualizar, "Reinstalar");
        ShadowActivity.IntentForResult remocao = proxima(atualizar);
        assertEquals(888, remocao.requestCode);
        assertEquals(Intent.ACTION_DELETE, remocao.intent.getAction());
        assertEquals(Uri.parse("package:br.com.calleria"), remocao.intent.getData());
        atualizar.onActivityResult(888, Activity.RESULT_CANCELED, null);
        esperar(() -> pronta(atualizar));
        assertTrue(tela(atualizar).endsWith("  <Reinstalar>  <Sair>\n"));
        tocar(atualizar, "Reinstalar");
        proxima(atualizar);
        instalar(null);
        atualizar.onActivityResult(888, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, proxima(atualizar).intent.getAction());
    }

    @Test
    public void voltaDoInstaladorFechaAsTelasOuVerificaDeNovo() throws Exception {
        // A cancelled installer result runs the check again and keeps the screen. After 1502 is
        // installed, an OK result closes FrmAtualizar, and passing its result to FrmPrincipal
        // closes that too.
        FrmAtualizar atualizar = abrir(1401);
        atualizar.onActivityResult(999, Activity.RESULT_CANCELED, null);
        esperar(() -> pronta(atualizar));
        assertFalse(atualizar.isFinishing());
        assertTrue(tela(atualizar).endsWith("  <Atualizar>  <Sair>\n"));
        instalar(1502);
        atualizar.onActivityResult(999, Activity.RESULT_OK, null);
        assertTrue(atualizar.isFinishing());
        shadowOf(principal).receiveResult(atualizar.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(principal.isFinishing());
    }

    @Test
    public void sairPerguntaEVoltarNaoFazNada() throws Exception {
        FrmAtualizar atualizar = abrir(1502);
        // A full back press, down then up, must leave the screen open; only Sair followed by Sim
        // closes it.
        atualizar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        atualizar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(atualizar.isFinishing());
        tocar(atualizar, "Sair");
        assertTrue(tela(atualizar).endsWith("Diálogo: Confirmação | Deseja realmente sair?  <Sim>  <Não>\n"));
        tocar(atualizar, "Não");
        assertFalse(atualizar.isFinishing());
        tocar(atualizar, "Sair");
        tocar(atualizar, "Sim");
        assertTrue(atualizar.isFinishing());
    }
}
