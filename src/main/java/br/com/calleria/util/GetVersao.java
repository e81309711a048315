/*
 * Downloads the APK named in FrmAtualizar's VersaoBase, saves it in the public Downloads folder
 * and launches the system installer. conectar disables the main button, builds Retrofit with a
 * base URL taken from the file URL, and enqueues the download. On success, writeResponseBodyToDisk
 * streams the body to disk, flags the company databases for a full next connection, then calls
 * installApk, which re-enables the button. Progress and failures are posted to frmMain as rows
 * through the handler.
 */
package br.com.calleria.util;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import br.com.calleria.activity.FrmAtualizar;
import br.com.calleria.db.Banco;
import br.com.calleria.service.VersaoService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GetVersao extends AsyncTask<String, Void, String> {

	private Handler              handler;
	private FrmAtualizar frmMain;
	public GetVersao(Handler handler, FrmAtualizar frmMain) {
		this.handler                    = handler;
		this.frmMain 					= frmMain;
	}

	@Override
	protected String doInBackground(String... params) {
		return conectar();
	}

	private String conectar() {

		handler.post(new Runnable() {
			@Override
			public void run() {
				frmMain.bConectar.setEnabled(false);
			}
		});

		// Only the protocol and host of the file URL are kept, so any port or path is dropped from
		// the base. A URL that fails to parse leaves the base empty.
		String baseUrl = "";

		try {
			URL url = new URL(frmMain.versao.getArquivo());
			baseUrl = url.getProtocol() + "://" + url.getHost();
		} catch (Exception e){
			baseUrl = "";
		}
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.build();
		VersaoService versaoService = retrofit.create(VersaoService.class);
		final Call<ResponseBody> getArquivo = versaoService.Download(frmMain.versao.getArquivo());
		// The saved name is droid followed by the target version code, so code 1205 gives
		// droid1205.apk. GetConfiguracoesIniciais builds the same name for its failure rows.
		final String arquivoBaixar = "droid" + frmMain.versao.getVersaoCode() + ".apk";
		atualizarEdtAndamento("Preparando para baixar do servidor", "Preparando " + arquivoBaixar, "0", false);
		getArquivo.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// Only a 2xx reply is written to disk. Any other status, or a transport error,
				// just posts a failure row.
				if (response.isSuccessful()) {
					writeResponseBodyToDisk(response.body(), arquivoBaixar);
				} else {
					atualizarEdtAndamento("Falha ao baixar o arquivo do servidor", "Falha ao baixar o arquivo", "1", true);
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				atualizarEdtAndamento("Falha ao tentar baixar o arquivo do servidor " , "Falha ao baixar o arquivo", "1", true);
			}
		});
		return "true";
	}


	/*
		Método responsavel por atualizar o edtAndamento
	 */
	public void atualizarEdtAndamento(final String titulo, final String subTitulo, final String status, final boolean ocorreuErro) {
		Runnable atualizacao = new Runnable() {
			@Override
			public void run() {
				frmMain.atualizarLista(titulo, subTitulo, status, ocorreuErro, false);
			}
		};
		handler.post(atualizacao);
	}
	private boolean writeResponseBodyToDisk(ResponseBody body, String arquivoBaixar) {

		try {
			// The destination is the public Downloads directory plus the file name.
			// FileOutputStream overwrites an existing file with that name.
			String destino = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + arquivoBaixar;
			atualizarEdtAndamento("Baixado o arquivo do servidor ", "Baixando o arquivo " + arquivoBaixar, "0", false);
			File arquivoApk = new File(destino);

			InputStream inputStream = null;
			OutputStream outputStream = null;

			try {
				byte[] buffer = new byte[4096];

				inputStream = body.byteStream();
				outputStream = new FileOutputStream(arquivoApk);

				// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
				while (true) {
					int read = inputStream.read(buffer);

					if (read == -1) {
						break;
					}

					outputStream.write(buffer, 0, read);
				}

				// Flushing first means the installer launched below reads the whole file.
				outputStream.flush();

				/*
					Setando para que na proxima conexao seja
					baixado um arquivo Full de dados
				*/
				marcarArquivoCompleto();
				installApk(destino, arquivoBaixar);

				return true;
			} catch (IOException e) {
				// A read or write error posts the exception message as the row subtitle and
				// returns false, and no install is attempted.
				atualizarEdtAndamento("Falha ao gravar o arquivo baixado", e.getMessage(), "1", true);
				return false;
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}

				if (outputStream != null) {
					outputStream.close();
				}
			}
		} catch (IOException e) {
			// Reached only when closing a stream throws. The result is then false even though the
			// installer may already have been launched.
			return false;
		}
	}
	private void installApk(String destino, String arquivoBaixar) {
		File file = new File(destino);
		// A missing file skips the installer without posting a row, but the button is still
		// re-enabled below.
		if (file.exists()) {
			try {
				atualizarEdtAndamento("Concluindo e preparando para instalar o arquivo", "Instalando o arquivo " + arquivoBaixar, "1", false);
				Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri apkUri = FileProvider.getUriForFile(frmMain, "br.com.calleria.update.provider", file);
					intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
					intent.setData(apkUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					frmMain.startActivityForResult(intent, 999);
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					frmMain.startActivityForResult(intent, 999);
				}
			} catch (Exception e) {
				atualizarEdtAndamento("Baixando arquivo: " , e.getMessage(), "1", true);
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				frmMain.bConectar.setEnabled(true);
			}
		});

	}

	/**
	 * Opens a database for each company from Utilitarios.listaEmpresas and sets three
	 * TB_PARAMETROS values to '1'. With an empty list, the default database is used. Any exception
	 * ends the work and is ignored, so the install still follows.
	 */
	private void marcarArquivoCompleto() {
		ArrayList<String> listaEmpresas = Utilitarios.listaEmpresas();
		try {
			if (listaEmpresas.size() > 0){
				for (String empresa: listaEmpresas) {
					// Abrindo o DB
					Banco bd = new Banco(frmMain, empresa);
					bd.db.execSQL("UPDATE TB_PARAMETROS SET VALOR = '1' WHERE NOME='ArquivoFullProximaConexao'  ");
					bd.db.execSQL("UPDATE TB_PARAMETROS SET VALOR = '1' WHERE NOME='ConexaoCompletaObrigatoria' ");
					bd.db.execSQL("UPDATE TB_PARAMETROS SET VALOR = '1' WHERE NOME='AplicativoAtualizado' \t   ");
					bd.db.close();
				}
			} else {
				// Abrindo o DB
				Banco bd = new Banco(frmMain);
				bd.db.execSQL("UPDATE TB_PARAMETROS SET VALOR = '1' WHERE NOME='ArquivoFullProximaConexao'  ");
				bd.db.execSQL("UPDATE TB_PARAMETROS SET VALOR = '1' WHERE NOME='ConexaoCompletaObrigatoria' ");
				bd.db.execSQL("UPDATE TB_PARAMETROS SET VALOR = '1' WHERE NOME='AplicativoAtualizado'\t   ");
				bd.db.close();
			}
		} catch (Exception e) {
		}
	}

}
