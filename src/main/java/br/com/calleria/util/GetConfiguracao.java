/*
 * Asks the server which app version this device should run, then reacts on screen. doInBackground
 * builds a Retrofit client for the given host, sends the device IMEI (or ANDROID_ID) and MAC from
 * Utilitarios, and enqueues the call. The callback then shows a non-cancelable blocking dialog,
 * opens FrmAtualizar with the returned VersaoBase, or offers a retry that starts a fresh task.
 * Every dialog's Sair button finishes frmMain.
 */
package br.com.calleria.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.calleria.activity.FrmAtualizar;
import br.com.calleria.activity.FrmPrincipal;
import br.com.calleria.dto.VersaoBase;
import br.com.calleria.service.VersaoService;
import br.com.calleria.update.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The activity and base URL are passed on unchanged to any retry task and to FrmAtualizar.
 */
public class GetConfiguracao extends AsyncTask<String, Void, String>{
	FrmPrincipal  frmMain;
	String host;
	public GetConfiguracao(FrmPrincipal frmMain, String host){
		this.frmMain  = frmMain;
		this.host     = host;
	}
	@Override
	protected String doInBackground(String... urls) {
		// Connect, read and write each wait up to 60 seconds before the call ends in onFailure.
		OkHttpClient.Builder httpClient =
				new OkHttpClient().newBuilder()
						.connectTimeout(60, TimeUnit.SECONDS)
						.readTimeout(60, TimeUnit.SECONDS)
						.writeTimeout(60, TimeUnit.SECONDS);
		OkHttpClient client = httpClient.build();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(this.host)
				.addConverterFactory(GsonConverterFactory.create())
				.client(client)
				.build();
		final VersaoService service = retrofit.create(VersaoService.class);
		final String imei       = Utilitarios.getImei(frmMain);
		final String mac        = Utilitarios.getMacAddress(frmMain);
		// enqueue returns at once, so the "true" returned below says nothing about the server's
		// answer. The callback later runs on Retrofit's callback thread, which on Android is the
		// main thread, and that is why it can build dialogs.
		Call<VersaoBase> getVersao = service.GetVersaoCorreta(imei, mac);
		getVersao.enqueue(new Callback<VersaoBase>() {
			@Override
			public void onResponse(Call<VersaoBase> call, Response<VersaoBase> response) {

				if (response.isSuccessful()) {
					VersaoBase versaoBase = response.body();

					// The checks run in order: a full block wins over an update block, and an
					// update block wins over a version. Each flag counts only when it is exactly
					// the string "1".
					if (versaoBase.getBloqueado() != null && versaoBase.getBloqueado().equals("1")){
						new AlertDialog.Builder(frmMain)
							.setTitle(R.string.tituloAlertErro)
							.setIcon(R.drawable.ic_error)
							.setMessage(R.string.mensagemErrorConexaoBloqueada)
							.setCancelable(false)
							.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									frmMain.finish();
								}
							})
							.create()
							.show();
					} else if (versaoBase.getBloqueadoAtualizacao() != null && versaoBase.getBloqueadoAtualizacao().equals("1")){
						new AlertDialog.Builder(frmMain)
								.setTitle(R.string.tituloAlertErro)
								.setIcon(R.drawable.ic_error)
								.setMessage(R.string.mensagemErrorConexaoBloqueadaAtualizacao)
								.setCancelable(false)
								.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										frmMain.finish();
									}
								})
								.create()
								.show();
					} else if (versaoBase.getVersaoCode() != null && versaoBase.getVersaoCode().length() > 0) {
						Intent intent = new Intent(frmMain, FrmAtualizar.class);
						intent.putExtra("VERSAO", versaoBase);
						intent.putExtra("HOST", host);
						frmMain.startActivityForResult(intent, 999);
					} else {
						// A successful reply with no flags and no version means the device is
						// unknown. The message shows the grouped IMEI, for example "123 456 789
						// 012 345", and the MAC.
						String erro = frmMain.getResources().getString(R.string.mensagemErrorConfiguracoesConexaoAparelhoNaoIdentificado, Utilitarios.formatarImei(imei), mac);
						new AlertDialog.Builder(frmMain)
								.setTitle(R.string.tituloAlertErro)
								.setIcon(R.drawable.ic_error)
								.setMessage(erro)
								.setCancelable(false)
								.setPositiveButton("Tentar Novamente", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// A new instance is needed because an AsyncTask can only
										// be executed once.
										new GetConfiguracao(frmMain, host).execute();
									}
								})
								.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										frmMain.finish();
									}
								})
								.create()
								.show();

					}
				} else {
					// Non-2xx replies go into onFailure, so they get the same retry dialog as
					// network errors. The status code put in the exception is not displayed.
					onFailure(call, new Exception("HTTP " + response.code()));
				}
			}

			@Override
			public void onFailure(Call<VersaoBase> call, Throwable t) {
				new AlertDialog.Builder(frmMain)
						.setTitle(R.string.tituloAlertErro)
						.setIcon(R.drawable.ic_error)
						.setMessage(R.string.mensagemErrorComunicacaoServerJCom)
						.setCancelable(false)
						.setPositiveButton("Tentar Novamente", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new GetConfiguracao(frmMain, host).execute();
							}
						})
						.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								frmMain.finish();
							}
						})
						.create()
						.show();
			}
		});
		return "true";
	}

}
