/*
 * Compares the installed app's version code with the one FrmAtualizar received, then prepares that
 * screen's buttons and progress list. conectar runs on the worker thread and touches no views
 * directly: every list row and button change is posted through the supplied handler, so rows
 * appear in the order they were posted. The outcome is install, already current, update or
 * reinstall. With no target version it is instead a dialog that closes the screen. After the work,
 * onPostExecute runs the optional aoTerminar callback.
 */
package br.com.calleria.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import br.com.calleria.activity.FrmAtualizar;
import br.com.calleria.update.R;

public class GetConfiguracoesIniciais extends AsyncTask<String, Void, String> {

	private Handler              handler;
	private FrmAtualizar frmMain;
	/**
	 * Set only by the four-argument constructor. When null, nothing runs at the end of the task.
	 */
	private Runnable             aoTerminar;
	String host;
	public GetConfiguracoesIniciais(Handler handler, FrmAtualizar frmMain, String host) {
		this.handler                    = handler;
		this.frmMain 					= frmMain;
		this.host                       = host;
	}
	public GetConfiguracoesIniciais(Handler handler, FrmAtualizar frmMain, String host, Runnable aoTerminar) {
		this.handler                    = handler;
		this.frmMain 					= frmMain;
		this.host                       = host;
		this.aoTerminar                 = aoTerminar;
	}

	@Override
	protected String doInBackground(String... params) {
		return conectar();
	}
	private String conectar() {
		/*
			  Obtendo a versão code do aplicativo instalado
		 */
		atualizarEdtAndamento("Verificando a versão disponível", "Obtendo informações", "0", false);
		// getVersaoCode yields 0 when the queried package is not installed, and the first branch
		// below reads that as a fresh install.
		final String versaoCode = String.valueOf(Utilitarios.getVersaoCode(frmMain));
		final String imei       = Utilitarios.getImei(frmMain);
		final String mac        = Utilitarios.getMacAddress(frmMain);

		// Codes are compared as integers. For example, installed "1203" against target "1205" is
		// smaller and leads to the update branch. Less, equal and greater cover every case, so one
		// outcome runs whenever both codes parse.
		if (frmMain.versao.getVersaoCode() != null) {
			if (versaoCode.equals("0")) {
				aplicativoInstalar();
			} else if (Integer.parseInt(versaoCode) == Integer.parseInt(frmMain.versao.getVersaoCode())){
				aplicativoAtualizado();
			} else if (Integer.parseInt(versaoCode) < Integer.parseInt(frmMain.versao.getVersaoCode())){
				aplicativoVersaoParaAtualizar();
			} else if (Integer.parseInt(versaoCode) > Integer.parseInt(frmMain.versao.getVersaoCode())){
				aplicativoVersaoInstaladaMaior();
			}
			// This runnable is queued behind the outcome rows, so Cancel is enabled only after
			// they appear.
			handler.post(new Runnable() {
				@Override
				public void run() {
					frmMain.bCancelar.setEnabled(true);

				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Clears the rows already posted, including the initial "Verificando" row. It
					// then adds the error row and shows a dialog whose only button finishes the
					// activity.
					frmMain.llAndamento.removeAllViews();
					atualizarEdtAndamento("Verificando a versão disponível", "Obtendo informações", "1", true);
					new AlertDialog.Builder(frmMain)
							.setMessage(frmMain.getString(R.string.mensagemErrorConfiguracoesConexaoAparelhoNaoIdentificado, Utilitarios.formatarImei(imei), mac))
							.setTitle(R.string.tituloAlertErro)
							.setCancelable(false)
							.setIcon(R.drawable.ic_error)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									frmMain.finish();
								}
							})
							.create().show();
				}
			});
		}
		return "true";
	}

	private void aplicativoVersaoInstaladaMaior() {
		// The installed version is newer than the target. Both versions are listed, the last row
		// is flagged with alertar, and the main button becomes Reinstalar.
		atualizarEdtAndamento("Versão instalada", Utilitarios.getFormatarVersao(String.valueOf(Utilitarios.getVersaoCode(frmMain)), Utilitarios.getVersaoName(frmMain)), "1", false);
		atualizarEdtAndamento("Versão que deveria estar instalada", Utilitarios.getFormatarVersao(frmMain.versao.getVersaoCode(), frmMain.versao.getVersaoName()), "1", false);
		atualizarEdtAndamento("A versão instalada no momento não é adequada, toque em Reinstalar para instalar a versão correta!", "Versão Incorreta", "1", false, true);
		handler.post(new Runnable() {
			@Override
			public void run() {
				frmMain.bConectar.setEnabled(true);
				frmMain.bConectar.setText("Reinstalar");
			}
		});
	}
	private void aplicativoVersaoParaAtualizar() {
		atualizarEdtAndamento("Versão instalada", Utilitarios.getFormatarVersao(String.valueOf(Utilitarios.getVersaoCode(frmMain)), Utilitarios.getVersaoName(frmMain)), "1", false);
		atualizarEdtAndamento("Versão que será usada para atualização, toque no botão Atualizar para iniciar!", Utilitarios.getFormatarVersao(frmMain.versao.getVersaoCode(), frmMain.versao.getVersaoName()), "1", false);
		handler.post(new Runnable() {
			@Override
			public void run() {
				frmMain.bConectar.setText("Atualizar");
			}
		});
	}
	private void aplicativoInstalar() {
		atualizarEdtAndamento(" Versão que será instalada, toque no botão Instalar para iniciar!", Utilitarios.getFormatarVersao(frmMain.versao.getVersaoCode(), frmMain.versao.getVersaoName()), "1", false);
		handler.post(new Runnable() {
			@Override
			public void run() {
				frmMain.bConectar.setText("Instalar");
			}
		});
	}
	private void aplicativoAtualizado() {
		// No update is needed, so the main button is disabled and set to GONE.
		atualizarEdtAndamento("Versão instalada correta, não é necessário atualizar!", Utilitarios.getFormatarVersao(frmMain.versao.getVersaoCode(), frmMain.versao.getVersaoName()), "1", false, true);
		handler.post(new Runnable() {
			@Override
			public void run() {
				frmMain.bConectar.setEnabled(false);
				frmMain.bConectar.setText("Atualizar");
				frmMain.bConectar.setVisibility(View.GONE);
			}
		});
	}
	/*
	   Método responsavel por atualizar o edtAndamento
	*/

	public void atualizarEdtAndamento(final String titulo, final String subTitulo, final String status, final boolean ocorreuErro) {
		// Both overloads defer to frmMain.atualizarLista on the handler's thread, which lets the
		// worker call them. This one passes alertar as false.
		Runnable atualizacao = new Runnable() {
			@Override
			public void run() {
				frmMain.atualizarLista(titulo, subTitulo, status, ocorreuErro, false);
			}
		};
		handler.post(atualizacao);
	}
	public void atualizarEdtAndamento(final String titulo, final String subTitulo, final String status, final boolean ocorreuErro, final boolean alertar) {
		Runnable atualizacao = new Runnable() {
			@Override
			public void run() {
				frmMain.atualizarLista(titulo, subTitulo, status, ocorreuErro, alertar);
			}
		};
		handler.post(atualizacao);
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// aoTerminar runs on the UI thread after conectar returns. If it throws, the exception
		// does not propagate; instead two failure rows are posted that name the expected download,
		// droid<code>.apk.
		try {
			if (aoTerminar != null)
				aoTerminar.run();
		} catch (Exception e){
			handler.post(new Runnable() {
				@Override
				public void run() {

					String arquivoBaixar = "droid" + frmMain.versao.getVersaoCode() + ".apk";

					atualizarEdtAndamento("Preparando para baixar do servidor", "Preparando " + arquivoBaixar, "0", true);
					atualizarEdtAndamento("Falha ao tentar baixar o arquivo do servidor ", "Falha ao baixar o arquivo", "1", true);
				}
			});
		}
	}
}
