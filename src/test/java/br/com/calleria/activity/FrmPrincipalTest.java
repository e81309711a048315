/*
 * Robolectric tests of FrmPrincipal from launch up to its first decision. They cover the
 * permission request and its denial, and reading the service host from the jcomsoft database. They
 * also cover opening FrmAtualizar with the version and the error dialogs for particular device ids
 * and for an unreachable or failing service. The device state and service come from Aparelho, and
 * tela and tocar read and drive the dialogs.
 */
package br.com.calleria.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import br.com.calleria.dto.VersaoBase;
import br.com.calleria.update.R;
import br.com.calleria.util.Utilitarios;

@RunWith(RobolectricTestRunner.class)
public class FrmPrincipalTest extends Aparelho {

    @Test
    public void semPermissaoPedeAsDaListaERecusadaFecha() {
        // Built without iniciar, so the permission request is still unanswered.
        FrmPrincipal principal = Robolectric.buildActivity(FrmPrincipal.class).setup().get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(principal).getLastRequestedPermission();
        assertEquals(101, pedido.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.REQUEST_INSTALL_PACKAGES}, pedido.requestedPermissions);
        assertFalse(principal.isFinishing());
        // A single denied result is enough to close the screen.
        principal.onRequestPermissionsResult(101, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(principal.isFinishing());
    }

    @Test
    public void aparelhoConhecidoAbreFrmAtualizarComAVersao() throws Exception {
        FrmPrincipal principal = iniciar();
        // The host is read from the jcomsoft database that prepararAparelho aimed at the class
        // service.
        assertEquals(host, principal.host);
        esperar(() -> shadowOf(principal).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult aberta = shadowOf(principal).getNextStartedActivityForResult();
        assertEquals(FrmAtualizar.class.getName(), aberta.intent.getComponent().getClassName());
        assertEquals(999, aberta.requestCode);
        assertEquals(host, aberta.intent.getStringExtra("HOST"));
        VersaoBase versao = (VersaoBase) aberta.intent.getSerializableExtra("VERSAO");
        assertEquals("1502", versao.getVersaoCode());
        // The service builds the file URL from the request's Host header, so it equals host plus
        // the apk path.
        assertEquals(host + "apk/droid1502.apk", versao.getArquivo());
    }

    @Test
    public void semBancoDoAppPrincipalFicaOHostPadrao() throws Exception {
        // Removing the database leaves FrmPrincipal on its built-in host.
        apagarDados();
        FrmPrincipal principal = iniciar();
        assertEquals("http://online.update-host.example", principal.host);
        // Waits for that request's dialog so its answer lands in this test and not in the next
        // one.
        esperar(() -> dialogo() != null); // a resposta do host padrão, antes do próximo teste
    }

    @Test
    public void idZeradoMostraAtencaoEOkFecha() {
        definirId("000000000000000");
        FrmPrincipal principal = iniciar();
        AlertDialog d = dialogo();
        assertEquals(principal.getString(R.string.tituloAlertAtencao), shadowOf(d).getTitle());
        assertEquals(principal.getString(R.string.mensagemErrorConfiguracoesConexaoAparelho), shadowOf(d).getMessage());
        // Ok closes FrmPrincipal, and no activity was started for result.
        tocar(principal, "Ok");
        assertTrue(principal.isFinishing());
        assertNull(shadowOf(principal).getNextStartedActivityForResult());
    }

    @Test
    public void aparelhoBloqueadoOuBloqueadoParaAtualizacaoMostraSeuErroESairFecha() throws Exception {
        // Each pair holds a device id and the name of the error string it should show. The string
        // is looked up by name through getIdentifier, and each pass starts a fresh FrmPrincipal
        // after changing the id.
        String[][] casos = {{"A1B2C3D4E5F60002", "mensagemErrorConexaoBloqueada"},
                {"A1B2C3D4E5F60003", "mensagemErrorConexaoBloqueadaAtualizacao"}};
        for (String[] caso : casos) {
            definirId(caso[0]);
            FrmPrincipal principal = iniciar();
            esperar(() -> dialogo() != null);
            assertEquals("Diálogo: Erro | " + principal.getString(principal.getResources()
                    .getIdentifier(caso[1], "string", principal.getPackageName())) + "  <Sair>\n", tela(principal));
            tocar(principal, "Sair");
            assertTrue(principal.isFinishing());
            assertNull(shadowOf(principal).getNextStartedActivityForResult());
        }
    }

    @Test
    public void aparelhoDesconhecidoMostraIdFormatadoEMacETentarNovamentePerguntaDeNovo() throws Exception {
        definirId("a1b2c3d4e5f60099");
        FrmPrincipal principal = iniciar();
        esperar(() -> dialogo() != null);
        AlertDialog primeiro = dialogo();
        // The id is shown uppercase and grouped, e.g. "a1b2c3d4e5f60099" becomes "A1B 2C3 D4E 5F6
        // 0099", followed by the MAC from Utilitarios.
        assertEquals(principal.getString(R.string.mensagemErrorConfiguracoesConexaoAparelhoNaoIdentificado,
                "A1B 2C3 D4E 5F6 0099", Utilitarios.getMacAddress(principal)), shadowOf(primeiro).getMessage());
        tocar(principal, "Tentar Novamente");
        // A different dialog object shows that the retry made a new request and showed its answer
        // again.
        esperar(() -> dialogo() != null && dialogo() != primeiro);
        tocar(principal, "Sair");
        assertTrue(principal.isFinishing());
    }

    @Test
    public void servicoForaDoArOuComErroHttpMostraSeuAlertaComTentarNovamenteESair() throws Exception {
        int porta;
        // Binding port 0 and closing the socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket livre = new ServerSocket(0)) {
            porta = livre.getLocalPort();
        }
        // The second URL reaches the running service on a path it has no handler for, so the
        // answer is an HTTP error. Both cases must show the same message and buttons.
        for (String servico : new String[]{"http://127.0.0.1:" + porta + "/", host + "naoexiste/"}) {
            criarBanco("jcomsoft", servico);
            FrmPrincipal principal = iniciar();
            esperar(() -> dialogo() != null);
            assertEquals("Diálogo: Erro | " + principal.getString(R.string.mensagemErrorComunicacaoServerJCom)
                    + "  <Tentar Novamente>  <Sair>\n", tela(principal));
            AlertDialog primeiro = dialogo();
            tocar(principal, "Tentar Novamente");
            esperar(() -> dialogo() != null && dialogo() != primeiro);
            tocar(principal, "Sair");
            assertTrue(principal.isFinishing());
        }
    }
}
