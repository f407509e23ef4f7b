package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AlarmEditFragment extends Fragment {

    private TextView TitHoraAlarma;
    private TextView TxtHoraAlarma;
    private TextView TitMelodia;
    private TextView TxtMelodia;
    private EditText TxtRemarks;
    private LinearLayout Ly3;
    private LinearLayout Ly1;
    private LinearLayout Ly2;
    private LinearLayout Ly4;
    private FloatingActionButton FabOk;
    private int tamTex;
    private boolean cifrado;
    private String clave;
    private boolean borrar;
    private boolean colorTemaSel;
    private int temaApp;
    private String codeAviso;
    private LinearLayout LyCol;
    private EditText TxtTitulo;
    private ImageView ImgIcono;
    private TextView TitFechaEve;
    private TextView TxtFechaEve;
    private TextView TitHoraEve;
    private TextView TxtHoraEve;
    private TextView TitWidget;
    private TextView TxtWidget;
    private int activo;
    private TextView TitPeriodicidad;
    private TextView TxtPeriodicidad;
    private int periodicidad;
    private TextView TitDiaSemana;
    private TextView TxtDiaSemana;
    private TextView TitActualiza;
    private TextView TxtActualiza;
    private int accion;
    private TextView TitAlarma;
    private TextView TxtAlarma;
    private TextView TitFechaAlarma;
    private TextView TxtFechaAlarma;
    private EditCallback listener = AlarmEditFragment.NO_LISTENER;

    private void showPeriodicityDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(l());
        LayoutInflater inflater = l().getLayoutInflater();
        View layout= inflater.inflate(R.layout.dialog_avisos_periodicidad, null);
        final LinearLayout PeriodicidadDialog = layout.findViewById(R.id.PeriodicidadDialog);

        LinearLayout LayoutCabe = layout.findViewById(R.id.LayoutCabe);
        switch (temaApp) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.blaBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.oliBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.verBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.azuBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.narBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.rojBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.negBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.negApp));
                break;
        }

        TextView TitMenu = layout.findViewById(R.id.TitMenu);
        TitMenu.setTextSize(tamTex+1);
        TitMenu.setText(R.string.titPeriodicidad);

        TextView Rdb1 = layout.findViewById(R.id.Rdb1);
        Rdb1.setTextSize(tamTex);
        TextView Rdb2 = layout.findViewById(R.id.Rdb2);
        Rdb2.setTextSize(tamTex);
        TextView Rdb3 = layout.findViewById(R.id.Rdb3);
        Rdb3.setTextSize(tamTex);
        TextView Rdb4 = layout.findViewById(R.id.Rdb4);
        Rdb4.setTextSize(tamTex);
        TextView Rdb5 = layout.findViewById(R.id.Rdb5);
        Rdb5.setTextSize(tamTex);
        TextView Rdb6 = layout.findViewById(R.id.Rdb6);
        Rdb6.setTextSize(tamTex);
        TextView Rdb7 = layout.findViewById(R.id.Rdb7);
        Rdb7.setTextSize(tamTex);
        TextView Rdb8 = layout.findViewById(R.id.Rdb8);
        Rdb8.setTextSize(tamTex);
        TextView Rdb9 = layout.findViewById(R.id.Rdb9);
        Rdb9.setTextSize(tamTex);

        final LinearLayout OpRdb1 = layout.findViewById(R.id.OpRdb1);
        final LinearLayout OpRdb2 = layout.findViewById(R.id.OpRdb2);
        final LinearLayout OpRdb3 = layout.findViewById(R.id.OpRdb3);
        final LinearLayout OpRdb4 = layout.findViewById(R.id.OpRdb4);
        final LinearLayout OpRdb5 = layout.findViewById(R.id.OpRdb5);
        final LinearLayout OpRdb6 = layout.findViewById(R.id.OpRdb6);
        final LinearLayout OpRdb7 = layout.findViewById(R.id.OpRdb7);
        final LinearLayout OpRdb8 = layout.findViewById(R.id.OpRdb8);
        final LinearLayout OpRdb9 = layout.findViewById(R.id.OpRdb9);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb1);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb2);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb3);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb4);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb5);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb6);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb7);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb8);
        AppUtils.setDefaultItemBackground(temaApp, OpRdb9);

        final ImageView Img1 = layout.findViewById(R.id.OpImg1);
        final ImageView Img2 = layout.findViewById(R.id.OpImg2);
        final ImageView Img3 = layout.findViewById(R.id.OpImg3);
        final ImageView Img4 = layout.findViewById(R.id.OpImg4);
        final ImageView Img5 = layout.findViewById(R.id.OpImg5);
        final ImageView Img6 = layout.findViewById(R.id.OpImg6);
        final ImageView Img7 = layout.findViewById(R.id.OpImg7);
        final ImageView Img8 = layout.findViewById(R.id.OpImg8);
        final ImageView Img9 = layout.findViewById(R.id.OpImg9);
        AppUtils.setContextMenuIcon(temaApp, Img1);
        AppUtils.setContextMenuIcon(temaApp, Img2);
        AppUtils.setContextMenuIcon(temaApp, Img3);
        AppUtils.setContextMenuIcon(temaApp, Img4);
        AppUtils.setContextMenuIcon(temaApp, Img5);
        AppUtils.setContextMenuIcon(temaApp, Img6);
        AppUtils.setContextMenuIcon(temaApp, Img7);
        AppUtils.setContextMenuIcon(temaApp, Img8);
        AppUtils.setContextMenuIcon(temaApp, Img9);

        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        OpRdb1.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 1;
            TxtPeriodicidad.setText(M(R.string.rdb1));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb2.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 2;
            TxtPeriodicidad.setText(M(R.string.rdb2));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb3.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 3;
            TxtPeriodicidad.setText(M(R.string.rdb3));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb4.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 4;
            TxtPeriodicidad.setText(M(R.string.rdb4));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb5.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 5;
            TxtPeriodicidad.setText(M(R.string.rdb5));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb6.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 6;
            TxtPeriodicidad.setText(M(R.string.rdb6));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb7.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 7;
            TxtPeriodicidad.setText(M(R.string.rdb7));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb8.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 8;
            TxtPeriodicidad.setText(M(R.string.rdb8));
            Ly3.setVisibility(View.GONE);
            TxtActualiza.setEnabled(true);
        });

        OpRdb9.setOnClickListener(v -> {
            dialog.cancel();
            periodicidad = 9;
            TxtPeriodicidad.setText(M(R.string.rdb9));
            Ly3.setVisibility(View.VISIBLE);
            TxtActualiza.setEnabled(true);
            accion=1;
            TxtActualiza.setText(M(R.string.act1));
            TxtActualiza.setEnabled(false);
        });
    }

    private void toggleWidget() {
        if (activo==0) {
            activo=1;
            TxtWidget.setText(R.string.btnSi);
        } else {
            activo=0;
            TxtWidget.setText(R.string.btnNo);
        }
    }

    private void showDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(l());
        LayoutInflater inflater = l().getLayoutInflater();
        View layout= inflater.inflate(R.layout.dialog_eliminar, null);
        final LinearLayout EliminarDialog = layout.findViewById(R.id.EliminarDialog);
        LinearLayout LayoutCabe = layout.findViewById(R.id.LayoutCabe);
        switch (temaApp) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.blaBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.oliBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.verBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.azuBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.narBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.rojBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.negBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(l(), R.color.negApp));
                break;
        }
        TextView TitDialog = layout.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(tamTex+1);
        TitDialog.setText(M(R.string.titEliminaAvisos));
        TextView TxtMensaje = layout.findViewById(R.id.TxtMensaje);
        TxtMensaje.setTextSize(tamTex);
        TxtMensaje.setText(M(R.string.titEliminaAvisos));
        final FloatingActionButton FabOk = layout.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(l(), temaApp, FabOk);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        FabOk.setOnClickListener(v -> {
            dialog.cancel();
            // Soft delete: the notice is only flagged as deleted
            SQLiteDatabase dbconnec = DatabaseManager.getInstance().openDatabase();
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            dbconnec.execSQL("UPDATE tAvisos SET timeStamp=?, isDel='true' WHERE codAvi=?",
                    new Object[]{dateFormat.format(date), codeAviso});
            DatabaseManager.getInstance().closeDatabase();
            AppUtils.cancelAvisoAlarm(codeAviso, l());
            // Actualizar appWidget
            AppUtils.updateAviWidgets(l());
            AppUtils.markSincroSynced(l().getApplicationContext());
            listener.onEdit("deleted");
        });
    }

    private void loadPreferences() {
        SharedPreferences preferenciasApp = PreferenceManager.getDefaultSharedPreferences(l());
        colorTemaSel = preferenciasApp.getBoolean("IsAutoColor", false);
        temaApp = Integer.parseInt(preferenciasApp.getString("temaApp", "1"));
        borrar = preferenciasApp.getBoolean("IsDelAvi", false);
        cifrado = preferenciasApp.getBoolean("IsEncript", false);
        clave = preferenciasApp.getString("KeyEncript", "");
        clave = AppUtils.decodeText(clave);

        tamTex = Integer.parseInt(preferenciasApp.getString("tamanoTexto", "16"));
        TxtTitulo.setTextSize(tamTex +2);
        TitFechaEve.setTextSize(tamTex);
        TxtFechaEve.setTextSize(tamTex);
        TitHoraEve.setTextSize(tamTex);
        TxtHoraEve.setTextSize(tamTex);
        TitWidget.setTextSize(tamTex);
        TxtWidget.setTextSize(tamTex);
        TitPeriodicidad.setTextSize(tamTex);
        TxtPeriodicidad.setTextSize(tamTex);
        TitDiaSemana.setTextSize(tamTex);
        TxtDiaSemana.setTextSize(tamTex);
        TitActualiza.setTextSize(tamTex);
        TxtActualiza.setTextSize(tamTex);
        TitAlarma.setTextSize(tamTex);
        TxtAlarma.setTextSize(tamTex);
        TitFechaAlarma.setTextSize(tamTex);
        TxtFechaAlarma.setTextSize(tamTex);
        TitHoraAlarma.setTextSize(tamTex);
        TxtHoraAlarma.setTextSize(tamTex);
        TitMelodia.setTextSize(tamTex);
        TxtMelodia.setTextSize(tamTex);
        TxtRemarks.setTextSize(tamTex);

        AppUtils.setFabBackgroundTint(l(), temaApp, FabOk);
        p1(true);
    }

    private ArrayList<RingtoneItem> loadRingtones() {
        ArrayList<RingtoneItem> list = new ArrayList<>();
        RingtoneItem ltn;
        RingtoneManager manager = new RingtoneManager(l());
        manager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            ltn = new RingtoneItem();
            ltn.setType("A");
            ltn.setTitle(cursor.getString(1));
            ltn.setUri(cursor.getString(2) + "/" + cursor.getString(0));
            list.add(ltn);
        }

        RingtoneManager manager2 = new RingtoneManager(l());
        manager2.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor2 = manager2.getCursor();
        while (cursor2.moveToNext()) {
            ltn = new RingtoneItem();
            ltn.setType("N");
            ltn.setTitle(cursor2.getString(1));
            ltn.setUri(cursor2.getString(2) + "/" + cursor2.getString(0));
            list.add(ltn);
        }

        return list;
    }

    private ArrayList<NotificationChannelItem> loadNotifChannels() {
        NotificationChannelItem canal;
        ArrayList<NotificationChannelItem> list = new ArrayList<>();

        SQLiteDatabase dbconnec = DatabaseManager.getInstance().openDatabase();
        String SQL = "SELECT * FROM tNotifCanal WHERE isDel ='false' ORDER BY nombre";
        Cursor cursor = dbconnec.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            do {
                canal = new NotificationChannelItem();
                canal.setCode(cursor.getString(0));
                canal.setName(cursor.getString(1));
                canal.setEnabled(Boolean.parseBoolean(cursor.getString(2)));
                canal.setImportance(cursor.getInt(3));
                canal.setSound(cursor.getString(4));
                canal.setDescription(cursor.getString(5));
                list.add(canal);
            } while(cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    private void initDatabase() {
        DatabaseHelper db = new DatabaseHelper(l());
        DatabaseManager.initializeInstance2(db);
    }

    private void bindViews() {
        LyCol = O().findViewById(R.id.LayoutColor);
        TxtTitulo = O().findViewById(R.id.TxtTitulo);
        TxtRemarks = O().findViewById(R.id.TxtRemarks);
        ImgIcono = O().findViewById(R.id.ImgIcono);
        TitFechaEve = O().findViewById(R.id.TitFechaEve);
        TxtFechaEve = O().findViewById(R.id.TxtFechaEve);
        TitHoraEve = O().findViewById(R.id.TitHoraEve);
        TxtHoraEve = O().findViewById(R.id.TxtHoraEve);
        TitWidget = O().findViewById(R.id.TitWidget);
        TxtWidget = O().findViewById(R.id.TxtWidget);
        TitPeriodicidad = O().findViewById(R.id.TitPeriodicidad);
        TxtPeriodicidad = O().findViewById(R.id.TxtPeriodicidad);
        TitDiaSemana = O().findViewById(R.id.TitDiaSemana);
        TxtDiaSemana = O().findViewById(R.id.TxtDiaSemana);
        TitActualiza = O().findViewById(R.id.TitActualiza);
        TxtActualiza = O().findViewById(R.id.TxtActualiza);
        TitAlarma = O().findViewById(R.id.TitAlarma);
        TxtAlarma = O().findViewById(R.id.TxtAlarma);
        TitFechaAlarma = O().findViewById(R.id.TitFechaAlarma);
        TxtFechaAlarma = O().findViewById(R.id.TxtFechaAlarma);
        TitHoraAlarma = O().findViewById(R.id.TitHoraAlarma);
        TxtHoraAlarma = O().findViewById(R.id.TxtHoraAlarma);
        TitMelodia = O().findViewById(R.id.TitMelodia);
        TxtMelodia = O().findViewById(R.id.TxtMelodia);
        Ly3 = O().findViewById(R.id.LayoutDiaSemana);
        Ly1 = O().findViewById(R.id.LayoutFechaAlarma);
        Ly2 = O().findViewById(R.id.LayoutHoraAlarma);
        Ly4 = O().findViewById(R.id.LayoutMelodia);
        FabOk = O().findViewById(R.id.FabOk);
    }
}
