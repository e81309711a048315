/*
 * A runnable scenario rather than a checked test. It reads host, instalado, empresas, imei and
 * toques from system properties and prepares the device through Aparelho's helpers. It then starts
 * FrmPrincipal, prints every screen and plays each tap in order, answering what the app asks of
 * the system. Last, it prints three flags for jcomsoft and each empresa. It does not extend
 * Aparelho, so no service is started here and the host given must already be serving.
 */
package br.com.calleria.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * O início do app no Robolectric: faz a parte do aparelho (id, app principal instalado ou não,
 * o banco dele apontando para o web service, permissões concedidas, instalador e remoção aceitos),
 * inicia FrmPrincipal, toca os botões pedidos e mostra o que a tela mostra. Veja o README.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        // The default matches the port ServicoVersao uses when started with no argument.
        String host = System.getProperty("host", "http://127.0.0.1:8080/");
        String instalado = System.getProperty("instalado", "");
        String empresas = System.getProperty("empresas", "");
        Aparelho.apagarDados();
        Aparelho.montarArmazenamento();
        Aparelho.definirId(System.getProperty("imei", "A1B2C3D4E5F60001"));
        // An empty property means the main app is not installed.
        Aparelho.instalar(instalado.isEmpty() ? null : Integer.valueOf(instalado));
        Aparelho.criarBanco("jcomsoft", host);
        if (!empresas.isEmpty()) {
            Aparelho.criarEmpresas(host, empresas.split(","));
        }
        FrmPrincipal principal = Aparelho.iniciar();
        ShadowActivity.PermissionsRequest pedido = shadowOf(principal).getLastRequestedPermission();
        if (pedido != null) {
            System.out.println("Permissões pedidas (" + pedido.requestCode + "), concedidas: " + String.join(", ", pedido.requestedPermissions));
        }
        Activity atual = mostrar(principal, principal);
        // The labels are comma separated and empty entries are skipped, so the default taps
        // nothing.
        for (String rotulo : System.getProperty("toques", "").split(",")) {
            if (!rotulo.isEmpty()) {
                System.out.println("> toque em <" + rotulo + ">");
                Aparelho.tocar(atual, rotulo);
                atual = mostrar(principal, atual);
            }
        }
        // jcomsoft always comes first; with no empresas the trailing comma leaves an empty entry,
        // which is skipped.
        for (String empresa : ("jcomsoft," + empresas).split(",")) {
            if (!empresa.isEmpty()) {
                System.out.println("TB_PARAMETROS de " + empresa + ": ArquivoFullProximaConexao=" + Aparelho.parametro(empresa, "ArquivoFullProximaConexao")
                        + " ConexaoCompletaObrigatoria=" + Aparelho.parametro(empresa, "ConexaoCompletaObrigatoria")
                        + " AplicativoAtualizado=" + Aparelho.parametro(empresa, "AplicativoAtualizado"));
            }
        }
    }

    /** Espera a tela parar, atende o que o app pede ao sistema e mostra a tela. */
    static Activity mostrar(FrmPrincipal principal, Activity atual) throws InterruptedException {
        // Each pass waits for a quiet screen and then answers one pending intent; the loop ends
        // when nothing is pending.
        while (true) {
            aquietar(atual);
            ShadowActivity.IntentForResult pedido = shadowOf(atual).getNextStartedActivityForResult();
            if (pedido == null) {
                break;
            }
            Intent i = pedido.intent;
            System.out.println("Ao sistema (pedido " + pedido.requestCode + "): "
                    + (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData()));
            if (i.getComponent() != null) {
                // An intent with a component is taken as FrmAtualizar, and the new activity
                // becomes the current one.
                atual = Robolectric.buildActivity(FrmAtualizar.class, i).setup().get();
            } else if (Intent.ACTION_DELETE.equals(i.getAction())) {
                Aparelho.instalar(null);
                System.out.println("O sistema removeu br.com.calleria");
                ((FrmAtualizar) atual).onActivityResult(pedido.requestCode, Activity.RESULT_OK, null);
            } else {
                // Keeps only the digits of the last path segment, e.g. "droid1502.apk" gives 1502,
                // installs that version and reports success.
                int versao = Integer.parseInt(i.getData().getLastPathSegment().replaceAll("\\D", ""));
                Aparelho.instalar(versao);
                System.out.println("O instalador instalou br.com.calleria versão " + versao);
                ((FrmAtualizar) atual).onActivityResult(pedido.requestCode, Activity.RESULT_OK, null);
            }
        }
        System.out.print(Aparelho.tela(atual));
        // When FrmAtualizar has closed, its result goes back to FrmPrincipal, whose screen is
        // printed too. The closed activity is still returned as current.
        if (atual != principal && atual.isFinishing()) {
            shadowOf(principal).receiveResult(atual.getIntent(), Activity.RESULT_OK, null);
            System.out.print(Aparelho.tela(principal));
        }
        return atual;
    }

    /** Até a tela ficar um segundo sem mudar e sem andamento em curso. */
    static void aquietar(Activity atual) throws InterruptedException {
        // One-element arrays let the lambda keep state between calls.
        String[] antes = {""};
        int[] iguais = {0};
        Aparelho.esperar(() -> {
            // The snapshot also records whether an intent is waiting, so a new request counts as a
            // change.
            String agora = Aparelho.tela(atual) + (shadowOf(atual).peekNextStartedActivityForResult() != null);
            iguais[0] = agora.equals(antes[0]) ? iguais[0] + 1 : 0;
            antes[0] = agora;
            // Needs 50 identical snapshots in a row; with esperar's 20 ms sleep that is about a
            // second, plus idle time, with no step running.
            return iguais[0] >= 50 && !agora.contains("[...]");
        });
    }
}
