package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AlarmEditFragment extends Fragment {
    private TextView tvdNombre;
    private String nomAvisNot;
    private String canNotAvis;
    private int textsize;
    private int colorAviso;
    private int tempo;
    private String codAvi;
    private boolean isVibraAvi;
    private String extraText;
    private String dateText;
    private int tipoLed;

    @SuppressLint("InflateParams")
    private void showNewNotificationDialog() {
        extraText = String.valueOf(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(getResources().getResourcePackageName(R.raw.temple_bell))
                .appendPath(getResources().getResourceTypeName(R.raw.temple_bell))
                .appendPath(getResources().getResourceEntryName(R.raw.temple_bell))
                .build());
        dateText = "Temple Bell";
        isVibraAvi = false;
        String[] campLed = getResources().getStringArray(R.array.LedNom);
        AlertDialog.Builder android = new AlertDialog.Builder(getActivity());
        View utils = getActivity().getLayoutInflater().inflate(R.layout.dialog_notificacion_nueva, null);
        LinearLayout mainBackground = (LinearLayout) utils.findViewById(R.id.NuevaNotifiDialog);
        LinearLayout mainForeground = (LinearLayout) utils.findViewById(R.id.LayoutCabe);
        switch (tempo) {
            case 1:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView lbNomTmpNot = (TextView) utils.findViewById(R.id.TitDialog);
        lbNomTmpNot.setTextSize(textsize + 1);
        TextView lbNomLedNot = (TextView) utils.findViewById(R.id.TitLeds);
        lbNomLedNot.setTextSize(textsize);
        TextView lbAvisoVibra = (TextView) utils.findViewById(R.id.TitVibrar);
        lbAvisoVibra.setTextSize(textsize);
        TextView lbNomAvisNot = (TextView) utils.findViewById(R.id.TitMelodia);
        lbNomAvisNot.setTextSize(textsize);
        EditText etNomTmpNot = (EditText) utils.findViewById(R.id.TxtTitulo);
        etNomTmpNot.setTextSize(textsize);
        TextView etNomLedNot = (TextView) utils.findViewById(R.id.TxtLeds);
        etNomLedNot.setTextSize(textsize);
        etNomLedNot.setText(campLed[0]);
        TextView etAvisoVibra = (TextView) utils.findViewById(R.id.TxtVibrar);
        etAvisoVibra.setTextSize(textsize);
        TextView etNomAvisNot = (TextView) utils.findViewById(R.id.TxtMelodia);
        etNomAvisNot.setTextSize(textsize);
        etNomAvisNot.setText(R.string.melodiaPorDefecto);
        FloatingActionButton btn_ok = (FloatingActionButton) utils.findViewById(R.id.FabOk);
        AgendaUtils.setFabBackgroundTint(getActivity(), tempo, btn_ok);
        android.setView(utils);
        AlertDialog nuevaNotificacion = android.create();
        nuevaNotificacion.show();
        etNomLedNot.setOnClickListener(v1 -> {
            AlertDialog.Builder android15 = new AlertDialog.Builder(getActivity());
            View utils13 = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_led, null);
            LinearLayout mainBackground16 = (LinearLayout) utils13.findViewById(R.id.PrefLed);
            LinearLayout mainForeground17 = (LinearLayout) utils13.findViewById(R.id.LayoutCabe);
            switch (tempo) {
                case 1:
                    mainForeground17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    mainBackground16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    mainForeground17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    mainBackground16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    mainForeground17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    mainBackground16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    mainForeground17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    mainBackground16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    mainForeground17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    mainBackground16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    mainForeground17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    mainBackground16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    mainForeground17.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    mainBackground16.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }
            TextView lbNomDia_Per17 = (TextView) utils13.findViewById(R.id.TitDialog);
            lbNomDia_Per17.setTextSize(textsize + 1);
            lbNomDia_Per17.setText(getString(R.string.summaryLed));
            RadioButton rb_01 = (RadioButton) utils13.findViewById(R.id.Rd01);
            rb_01.setText("     " + campLed[0]);
            rb_01.setTextSize(textsize);
            RadioButton rb_02 = (RadioButton) utils13.findViewById(R.id.Rd02);
            rb_02.setText("     " + campLed[1]);
            rb_02.setTextSize(textsize);
            RadioButton rb_03 = (RadioButton) utils13.findViewById(R.id.Rd03);
            rb_03.setText("     " + campLed[2]);
            rb_03.setTextSize(textsize);
            RadioButton rb_04 = (RadioButton) utils13.findViewById(R.id.Rd04);
            rb_04.setText("     " + campLed[3]);
            rb_04.setTextSize(textsize);
            RadioButton rb_05 = (RadioButton) utils13.findViewById(R.id.Rd05);
            rb_05.setText("     " + campLed[4]);
            rb_05.setTextSize(textsize);
            RadioButton rb_06 = (RadioButton) utils13.findViewById(R.id.Rd06);
            rb_06.setText("     " + campLed[5]);
            rb_06.setTextSize(textsize);
            RadioButton rb_07 = (RadioButton) utils13.findViewById(R.id.Rd07);
            rb_07.setText("     " + campLed[6]);
            rb_07.setTextSize(textsize);
            RadioButton rb_08 = (RadioButton) utils13.findViewById(R.id.Rd08);
            rb_08.setText("     " + campLed[7]);
            rb_08.setTextSize(textsize);
            final RadioGroup rg_arr = (RadioGroup) utils13.findViewById(R.id.Gruporb);
            rg_arr.clearCheck();
            rg_arr.check(R.id.Rd01);

            android15.setView(utils13);
            AlertDialog nuevoPerio17 = android15.create();
            nuevoPerio17.show();
            btn_ok.setOnClickListener(v16 -> {
                final int rbOpcion_Per18;
                String nomLedNot18;
                nuevoPerio17.cancel();
                switch (rg_arr.getCheckedRadioButtonId()) {
                    case R.id.Rd01:
                        rbOpcion_Per18 = 1;
                        break;
                    case R.id.Rd02:
                        rbOpcion_Per18 = 2;
                        break;
                    case R.id.Rd03:
                        rbOpcion_Per18 = 3;
                        break;
                    case R.id.Rd04:
                        rbOpcion_Per18 = 4;
                        break;
                    case R.id.Rd05:
                        rbOpcion_Per18 = 5;
                        break;
                    case R.id.Rd06:
                        rbOpcion_Per18 = 6;
                        break;
                    case R.id.Rd07:
                        rbOpcion_Per18 = 7;
                        break;
                    case R.id.Rd08:
                        rbOpcion_Per18 = 8;
                        break;
                    default:
                        rbOpcion_Per18 = 1;
                        break;
                }
                nomLedNot18 = campLed[rbOpcion_Per18 - 1];
                etNomLedNot.setText(nomLedNot18);
                tipoLed = rbOpcion_Per18;
            });
        });
        etAvisoVibra.setOnClickListener(v1 -> {
            if (isVibraAvi) {
                isVibraAvi = false;
                etAvisoVibra.setText(R.string.btnNo);
            } else {
                isVibraAvi = true;
                etAvisoVibra.setText(R.string.btnSi);
            }
        });
        etNomAvisNot.setOnClickListener(v1 -> {
            AlertDialog.Builder android18 = new AlertDialog.Builder(getActivity());
            View utils16 = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_ringtone, null);
            LinearLayout mainBackground19 = (LinearLayout) utils16.findViewById(R.id.RingToneDialog);
            LinearLayout mainForeground20 = (LinearLayout) utils16.findViewById(R.id.LayoutCabe);
            switch (tempo) {
                case 1:
                    mainForeground20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    mainBackground19.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    mainForeground20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    mainBackground19.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    mainForeground20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    mainBackground19.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    mainForeground20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    mainBackground19.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    mainForeground20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    mainBackground19.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    mainForeground20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    mainBackground19.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    mainForeground20.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    mainBackground19.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }
            TextView lbNomDia_Per20 = (TextView) utils16.findViewById(R.id.TitDialog);
            lbNomDia_Per20.setTextSize(textsize + 1);
            lbNomDia_Per20.setText(getString(R.string.titMelodia));
            ArrayList<RingtoneItem> soundsList = loadRingtones();
            final ListView lstRingtones = (ListView) utils16.findViewById(R.id.LstDialog);
            lstRingtones.setAdapter(new RingtonesAdapter(getActivity(), soundsList));

            android18.setView(utils16);
            AlertDialog nuevoPerio20 = android18.create();
            nuevoPerio20.show();
            lstRingtones.setOnItemClickListener((parent1, itemClicked, position, id) -> {
                nuevoPerio20.dismiss();
                RingtoneItem item21 = (RingtoneItem) lstRingtones.getItemAtPosition(position);
                extraText = item21.getUri();
                dateText = item21.getName();
                etNomAvisNot.setText(dateText);
            });
            // Stop the preview that may still be playing when the picker closes
            nuevoPerio20.setOnDismissListener(dialog -> {
                RingtonesAdapter adp = (RingtonesAdapter) lstRingtones.getAdapter();
                Ringtone ringtone = adp.getCurrentRingtone();
                if (ringtone != null) ringtone.stop();
            });
        });
        btn_ok.setOnClickListener(v1 -> {
            String idNotifiCanal25 = etNomTmpNot.getText().toString();
            if (!idNotifiCanal25.equals("")) {
                nuevaNotificacion.dismiss();
                String idNotifi25 = idNotifiCanal25.toLowerCase();
                String idCanal = "miagenda.reminders." + idNotifi25.replace(" ", "_");
                NotificationManager mNotificationManager25;
                NotificationChannel mChannel25;
                CharSequence name25 = idNotifi25.toUpperCase();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager25 = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager25 != null) {
                        mChannel25 = new NotificationChannel(idCanal, name25,
                                NotificationManager.IMPORTANCE_HIGH);

                        if (isVibraAvi) {
                            mChannel25.enableVibration(true);
                            mChannel25.setVibrationPattern(new long[]{10, 1000, 100, 1000, 100, 1000});
                        } else {
                            mChannel25.enableVibration(false);
                        }

                        mChannel25.enableLights(true);
                        switch (tipoLed) {
                            case 1:
                                mChannel25.enableLights(false);
                                break;
                            case 2:
                                mChannel25.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif02));
                                break;
                            case 3:
                                mChannel25.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif03));
                                break;
                            case 4:
                                mChannel25.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif04));
                                break;
                            case 5:
                                mChannel25.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif05));
                                break;
                            case 6:
                                mChannel25.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif06));
                                break;
                            case 7:
                                mChannel25.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif07));
                                break;
                            case 8:
                                mChannel25.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif08));
                                break;
                        }

                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        mChannel25.setSound(Uri.parse(extraText), audioAttributes);

                        mNotificationManager25.createNotificationChannel(mChannel25);
                    }
                }
                Date date25 = new Date();
                String TimeStmp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date25);

                idNotifiCanal25 = idNotifiCanal25.replace("'", "\u00b4");
                dateText = dateText.replace("'", "\u00b4");

                SQLiteDatabase Herramientas = DatabaseManager.getInstance().openDatabase();
                Herramientas.execSQL("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{idCanal, idNotifiCanal25, String.valueOf(isVibraAvi), String.valueOf(tipoLed),
                                dateText, extraText, TimeStmp, "false"});
                DatabaseManager.getInstance().closeDatabase();

                nomAvisNot = idNotifiCanal25;
                canNotAvis = idCanal;
                tvdNombre.setText(nomAvisNot);
                AgendaUtils.markSincroSynced(getActivity().getApplicationContext());
            }
        });
    }

    private void readArguments() {
        Bundle argumentos = getArguments();
        codAvi = argumentos.getString("COD");
    }

    private void saveAvisoColor() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
        database.execSQL("UPDATE tAvisos SET color=?, timeStamp=? WHERE codAvi = ?",
                new Object[]{String.valueOf(colorAviso), timeStamp, codAvi});
        DatabaseManager.getInstance().closeDatabase();
        AgendaUtils.notifyAvisosChanged(getActivity());
        AgendaUtils.markSincroSynced(getActivity().getApplicationContext());
    }

}
