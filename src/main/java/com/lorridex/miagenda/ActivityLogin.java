/*
 * Start-up gate. With no stored key it opens ActivityPrincipal at once, without inflating a
 * layout. Otherwise it asks for the key, and when both a security question and an answer are
 * stored it also shows the question as a second way in. Stored values pass through
 * AppUtils.decodeText before any comparison. Each successful check starts ActivityPrincipal and
 * finishes this activity, so Back does not return to it.
 */
package com.lorridex.miagenda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ActivityLogin extends AppCompatActivity {

    private String clave, pregunta, respuesta;
    private EditText txtClave, txtRespuesta;

    private void openHost() {
        startActivity(new Intent(this, ActivityPrincipal.class));
        finish();
    }

    private void checkClave() {
        // Exact, case-sensitive match; a mismatch shows a short toast and leaves the screen open
        // for another try.
        if (txtClave.getText().toString().equals(clave)) {
            openHost();
        } else {
            Toast.makeText(this, getString(R.string.claveIncorrecta), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkRespuesta() {
        if (txtRespuesta.getText().toString().equals(respuesta)) {
            openHost();
        } else {
            Toast.makeText(this, getString(R.string.respuestaIncorrecta), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        clave = AppUtils.decodeText(prefs.getString("klaveApp", ""));
        // The return is needed: on this path no layout is set, so the view lookups below would
        // find nothing.
        if (clave.equals("")) {
            openHost();
            return;
        }
        pregunta = AppUtils.decodeText(prefs.getString("pregSeg", ""));
        respuesta = AppUtils.decodeText(prefs.getString("respSeg", ""));

        setContentView(R.layout.activity_login);
        txtClave = findViewById(R.id.TxtClave);
        txtRespuesta = findViewById(R.id.TxtRespuesta);
        TextView txtPregunta = findViewById(R.id.TxtPregunta);
        LinearLayout layoutPregunta = findViewById(R.id.LayoutPregunta);
        FloatingActionButton fabOk = findViewById(R.id.FabOk);
        FloatingActionButton fabRespuesta = findViewById(R.id.FabRespuesta);

        // temaApp is stored as text and parsed here for the button tints.
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));
        AppUtils.setFabBackgroundTint(this, tema, fabOk);
        AppUtils.setFabBackgroundTint(this, tema, fabRespuesta);
        fabOk.setOnClickListener(v -> checkClave());

        // Without both a question and an answer the whole recovery block is hidden and
        // fabRespuesta gets no listener.
        if (pregunta.equals("") || respuesta.equals("")) {
            layoutPregunta.setVisibility(View.GONE);
        } else {
            txtPregunta.setText(pregunta);
            fabRespuesta.setOnClickListener(v -> checkRespuesta());
        }
    }
}
