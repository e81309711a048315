/*
 * Runs the install and update screen: it checks the server setup, downloads a version on request,
 * offers to uninstall the app, and shows each step as a row in a scrolling list. Background tasks
 * get the shared Handler and this activity, and report progress through atualizarLista. The label
 * on bConectar acts as state: "Instalar" or "Atualizar" starts a download, and any other label
 * starts an uninstall. onActivityResult then reads the installed version code to decide whether to
 * finish, download again or restart the checks.
 */
package br.com.calleria.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.calleria.db.Banco;
import br.com.calleria.dto.VersaoBase;
import br.com.calleria.update.R;
import br.com.calleria.util.GetConfiguracoesIniciais;
import br.com.calleria.util.GetVersao;
import br.com.calleria.util.Utilitarios;

public class FrmAtualizar extends FrmJanelaPadrao implements View.OnClickListener {

    GetConfiguracoesIniciais getConfiguracoesIniciais;
    GetVersao getVersao;
    /**
     * Version taken from the launching intent; onActivityResult compares its version code with the
     * installed one, so it must hold a numeric string.
     */
    public VersaoBase versao;
    String hostDownload = "http://www.download-host.example";
    public LinearLayout llAndamento;
    /**
     * Besides being a button, bConectar's label is read in onClick to choose between downloading
     * and uninstalling.
     */
    public Button bConectar, bCancelar;
    private ScrollView svConexao;
    /**
     * Spinner and icon of the last row still in progress; the next atualizarLista call swaps that
     * spinner for a result icon.
     */
    private ProgressBar pAnterior;
    private ImageView imgAnterior;
    private Handler handler;
    private String host;
    private Banco banco;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class installs the custom title bar and fills titulo and icone, so both are set
        // before the content view is replaced below.
        super.onCreate(savedInstanceState);
        icone.setImageResource(R.drawable.ic_jcom_software_icone_v2);
        titulo.setText("Update v2020.07.08");
        setContentView(R.layout.frm_principal);
        llAndamento = findViewById(R.id.frm_main_llAndamento);
        bConectar = findViewById(R.id.frm_main_b_conectar);
        bCancelar = findViewById(R.id.frm_main_b_cancelar);
        svConexao = findViewById(R.id.frm_main_svConexao);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Launchers must put both "HOST" and "VERSAO" in the extras; getExtras returns null when
        // none were sent, and the next line would then throw.
        Bundle extras = getIntent().getExtras();
        host = extras.getString("HOST");
        versao = (VersaoBase) extras.getSerializable("VERSAO");
        bConectar.setOnClickListener(this);
        bCancelar.setOnClickListener(this);
        // Created on the main thread, so tasks that post to it run their work on the UI thread.
        handler = new Handler();
        inicializar();
    }

    /**
     * Clears the step list and starts the setup check again; it runs at creation and again after
     * install or uninstall results.
     */
    private void inicializar() {
        llAndamento.setVisibility(View.GONE);
        llAndamento.removeAllViews();
        bConectar.setText("Instalar");
        // Cancel stays off until atualizarLista receives a final status "1" row, which is the only
        // place shown that enables it.
        bCancelar.setEnabled(false);
        getConfiguracoesIniciais = new GetConfiguracoesIniciais(handler, this, host);
        getConfiguracoesIniciais.execute();
        llAndamento.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == bConectar) {
            // Labels are compared exactly, so "Instalar" (set in inicializar) and "Atualizar"
            // download, while any other label falls through to uninstall.
            if (bConectar.getText().toString().equals("Instalar")
                    || bConectar.getText().toString().equals("Atualizar")) {
                baixarVersao();
            } else {
                Intent i = new Intent(Intent.ACTION_DELETE);
                i.setData(Uri.parse("package:br.com.calleria"));
                // Request code 888 makes onActivityResult decide, once the system uninstall screen
                // closes, whether to download or restart.
                startActivityForResult(i, 888);
            }
        } else {
            // Every other click comes from bCancelar, the only other view given this listener;
            // leaving needs a Yes in this dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(FrmAtualizar.this);
            alert.setMessage("Deseja realmente sair?");
            alert.setIcon(R.drawable.ic_confirmacao);
            alert.setTitle(R.string.tituloAlertConfirmacao);
            alert.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FrmAtualizar.this.finish();
                }
            }).setNegativeButton("Não", null);
            final AlertDialog d = alert.create();
            d.show();
        }
    }

    private void baixarVersao() {
        llAndamento.setVisibility(View.GONE);
        llAndamento.removeAllViews();
        // getVersao is assigned before the setup task runs, because the Runnable below reads this
        // field when it is called.
        getVersao = new GetVersao(handler, this);
        // The Runnable starts the version download only when the setup check calls it, so the two
        // tasks run in order rather than side by side.
        getConfiguracoesIniciais = new GetConfiguracoesIniciais(handler, this, host, new Runnable() {
            @Override
            public void run() {
                FrmAtualizar.this.getVersao.execute();
            }
        });
        getConfiguracoesIniciais.execute();
        llAndamento.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 999) {
            // Integer.parseInt throws on a non-numeric version code; when the installed and
            // expected codes match the screen closes, otherwise the checks run again.
            if (Utilitarios.getVersaoCode(this) == Integer.parseInt(versao.getVersaoCode())) {
                finish();
            } else {
                inicializar();
            }
        }
        if (requestCode == 888) {
            // A version code of 0 after the uninstall screen restarts the download; any other
            // value restarts the checks.
            if (Utilitarios.getVersaoCode(this) == 0) {
                baixarVersao();
            } else {
                inicializar();
            }
        }
    }

    /**
     * Appends one row per call. Example: a call with status "0" shows a spinner and records that
     * row; a later call with status "1" and temErro false gives the earlier row and the new one
     * the ok icon, and enables both buttons.
     */
    public void atualizarLista(String texto, String subTitulo, String status, boolean temErro, boolean atencao) {
        View viewAndamento = ((LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.frm_principal_list_andamento_conexao_item, null);
        TextView tvInfo = viewAndamento.findViewById(R.id.frm_main_list_conexao_tvInfo);
        TextView tvInfoSubTitulo = viewAndamento.findViewById(R.id.frm_main_list_conexao_tvInfoSubTitulo);
        ProgressBar pInfo = viewAndamento.findViewById(R.id.frm_main_list_conexao_progress);
        ImageView imgStatus = viewAndamento.findViewById(R.id.frm_main_list_conexao_img_ok);
        // The previous pending row gets its icon from this call's temErro, not from its own
        // outcome.
        if (pAnterior != null && imgAnterior != null) {
            pAnterior.setVisibility(View.GONE);
            imgAnterior.setVisibility(View.VISIBLE);
            if (temErro) {
                imgAnterior.setImageResource(R.drawable.ic_error);
            } else {
                imgAnterior.setImageResource(R.drawable.ic_ok);
            }
        }
        // Status "1" marks a final row, which never becomes pending; any other status leaves a
        // spinner running until the next call.
        if (status.equals("1")) {
            bCancelar.setText("Sair");
            bConectar.setEnabled(true);
            bCancelar.setEnabled(true);
            pInfo.setVisibility(View.GONE);
            imgStatus.setVisibility(View.VISIBLE);
            if (temErro) {
                imgStatus.setImageResource(R.drawable.ic_error);
            } else {
                if (atencao) {
                    imgStatus.setImageResource(R.drawable.ic_atencao);
                } else {
                    imgStatus.setImageResource(R.drawable.ic_ok);
                }
            }
        } else {
            pInfo.setVisibility(View.VISIBLE);
            pAnterior = pInfo;
            imgAnterior = imgStatus;
        }
        tvInfo.setText(texto);
        // A null subtitle hides the second line, so rows without one take up no extra height.
        if (subTitulo != null) {
            tvInfoSubTitulo.setText(subTitulo);
            tvInfoSubTitulo.setVisibility(View.VISIBLE);
        } else {
            tvInfoSubTitulo.setVisibility(View.GONE);
        }
        llAndamento.addView(viewAndamento);
        // Posting the scroll delays it until after the new row is laid out, so the list ends at
        // the latest step.
        svConexao.post(new Runnable() {

            @Override
            public void run() {
                svConexao.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Returning true reports every key-down as handled, so the base Activity key handling,
     * including Back, is skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

}
