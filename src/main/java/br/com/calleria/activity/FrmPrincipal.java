/*
 * Launcher activity that gets phone permissions, reads the update host from the local parameter
 * table, and starts GetConfiguracao with it. On API levels above LOLLIPOP_MR1 the work waits for
 * the permission answer, while on older levels it runs at once. A stored host replaces the
 * built-in default only when the database read succeeds and returns a row. Any result coming back
 * to this activity closes it.
 */
package br.com.calleria.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import br.com.calleria.db.Banco;
import br.com.calleria.update.R;
import br.com.calleria.util.GetConfiguracao;
import br.com.calleria.util.Utilitarios;

public class FrmPrincipal extends Activity {
    private static final int REQUEST_CODE_PERMISSION = 101;
    String host = "http://online.update-host.example";

    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate because features must be
        // requested before any content is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // Runtime permissions exist only above LOLLIPOP_MR1, so older devices skip straight to
        // executar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission();
            } else {
                executar();
            }
        } else {
            executar();
        }
    }

    /**
     * Reads the host, checks the device identifier, then starts the configuration task; the
     * identifier check runs whether or not the read worked.
     */
    private void executar() {
        // Any exception here, including one from a missing database leaving Banco without an open
        // db, is dropped and the default host is kept.
        try {
            Banco banco = new Banco(this);
            Cursor cursor = banco.select("SELECT VALOR FROM TB_PARAMETROS " +
                    "WHERE NOME = ?", "HostComunicacaoWebServicesUpdate");
            // Only the first matching row is used if the parameter appears more than once.
            if (cursor.moveToFirst()) {
                host = cursor.getString(0);
            }
            cursor.close();
            banco.db.close();
        } catch (Exception e) {
        }
        // When getImei returns this fixed string, a non-cancelable alert is shown, its Ok button
        // finishes the activity, and GetConfiguracao never starts.
        if (Utilitarios.getImei(this).equals("000000000000000")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getResources().getString(
                    R.string.mensagemErrorConfiguracoesConexaoAparelho));
            alert.setTitle(R.string.tituloAlertAtencao);
            alert.setIcon(R.drawable.ic_atencao);
            alert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setCancelable(false);
            final AlertDialog d = alert.create();
            d.show();
            return;
        }
        new GetConfiguracao(this, host).execute();
    }

    private boolean checkIfAlreadyhavePermission() {
        // Only READ_PHONE_STATE is checked, so holding it skips the whole request even if the
        // other permissions are missing.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.REQUEST_INSTALL_PACKAGES
        }, REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // An empty result means the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    executar();
                } else {
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every returning result finishes this activity, whatever its request or result code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

}
