package br.com.calleria.activity;

import static br.com.calleria.activity.Aparelho.dialogo;
import static br.com.calleria.activity.Aparelho.esperar;
import static br.com.calleria.activity.Aparelho.tela;
import static br.com.calleria.activity.Aparelho.tocar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import br.com.calleria.update.R;

@RunWith(RobolectricTestRunner.class)
public class FrmAtualizarTest {

    static final List<Process> processos = new ArrayList<>();
    static String host;
    FrmPrincipal principal;
    Intent aberta;

    @BeforeClass
    public static void iniciarServico() throws Exception {
        host = Aparelho.iniciarServico(processos);
    }

    @AfterClass
    public static void pararServico() {
        processos.forEach(Process::destroy);
    }

    @Before
    public void prepararAparelho() throws Exception {
        Aparelho.apagarDados();
        Aparelho.definirId("A1B2C3D4E5F60001");
        Aparelho.criarBanco("jcomsoft", host);
    }

    @After
    public void apagarDados() {
        Aparelho.apagarDados();
    }

    /** FrmPrincipal abre FrmAtualizar como GetConfiguracao faz, com o app principal na versão dada. */
    FrmAtualizar abrir(Integer instalada) throws Exception {
        Aparelho.instalar(instalada);
        if (aberta == null) {
            principal = Aparelho.iniciar();
            esperar(() -> shadowOf(principal).peekNextStartedActivityForResult() != null);
            aberta = shadowOf(principal).getNextStartedActivityForResult().intent;
        }
        FrmAtualizar atualizar = Robolectric.buildActivity(FrmAtualizar.class, aberta).setup().get();
        esperar(() -> pronta(atualizar));
        return atualizar;
    }

    static boolean pronta(FrmAtualizar a) {
        return a.bCancelar.isEnabled() && !tela(a).contains("[...]");
    }

    static ShadowActivity.IntentForResult esperarIntent(Activity atividade) throws Exception {
        esperar(() -> shadowOf(atividade).peekNextStartedActivityForResult() != null);
        return shadowOf(atividade).getNextStartedActivityForResult();
    }

    @Test
    public void mostraTituloVersoesEBotaoConformeOAppInstalado() throws Exception {
        String titulo = "Título: Update v2020.07.08\n  [ic_ok] Verificando a versão disponível | Obtendo informações\n";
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
}
