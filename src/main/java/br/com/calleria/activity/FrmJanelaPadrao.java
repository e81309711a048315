/*
 * Base activity that gives each subclass a custom title bar and exposes its title text and icon
 * views once onCreate has run.
 */
package br.com.calleria.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.calleria.update.R;

abstract public class FrmJanelaPadrao extends Activity {
    protected TextView titulo;
    protected ImageView icone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, or the window
        // refuses it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.frm_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.frm_janela_customizada);
        // Subclasses may replace the content view later; titulo and icone remain usable because
        // they live in the title layout.
        titulo = findViewById(R.id.JanelaCustomizada_titulo);
        icone = findViewById(R.id.JanelaCustomizada_icone);
    }
}
