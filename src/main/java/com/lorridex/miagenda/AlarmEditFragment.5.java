package com.lorridex.miagenda;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import java.util.Calendar;

public class AlarmEditFragment extends Fragment {
    private EditText etTitulo, etDetalle;
    private LinearLayout colorLayout, daysLayout;
    private ImageView iconView;
    private TextView dateText2, endTimeView, dateView, dateAlarmText, hourAlarmText;
    private TextView optionsLabel, dateLabel, actionView, alarmText, eventDateLabel;
    private LinearLayout dateAlarmLayout;
    private LinearLayout hourAlarmLayout;
    private LinearLayout layoutAviso3;

    private String avisoCode;
    private int iconIndex;
    private int colorTheme;
    private int color;
    private boolean active;
    private String date;
    private String defaultNotes;
    private int activo;
    private int periodType;
    private String daysMask;
    private int accion;
    private int avisoPrevio;
    private String alarmDate;
    private String alarmTime;
    private String descripcion;
    private String channelId;

    private String claveCifrado;
    private boolean cifrado;

    private void cargarAviso() {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT * FROM tAvisos WHERE codAvi = ? ", new String[]{String.valueOf(avisoCode)});
        if (c.moveToFirst()) {
            String strNomAvi = c.getString(1);
            String strDesAvi = c.getString(20);

            if (cifrado) {
                try { strNomAvi = CryptoUtil.decryptHex(claveCifrado, strNomAvi); } catch (Exception e) { e.printStackTrace(); }
                try { strDesAvi = CryptoUtil.decryptHex(claveCifrado, strDesAvi); } catch (Exception e) { e.printStackTrace(); }
            }

            strNomAvi = strNomAvi.replace("´", "'");
            strDesAvi = strDesAvi.replace("´", "'");

            etDetalle.setText(strDesAvi);
            etTitulo.setText(strNomAvi);

            iconIndex = c.getInt(2);

            switch (iconIndex) {
                case 0: iconView.setBackgroundResource(R.mipmap.ic_cat_00); break;
                case 1: iconView.setBackgroundResource(R.mipmap.ic_cat_01); break;
                case 2: iconView.setBackgroundResource(R.mipmap.ic_cat_02); break;
                case 3: iconView.setBackgroundResource(R.mipmap.ic_cat_03); break;
                case 4: iconView.setBackgroundResource(R.mipmap.ic_cat_04); break;
                case 5: iconView.setBackgroundResource(R.mipmap.ic_cat_05); break;
                case 6: iconView.setBackgroundResource(R.mipmap.ic_cat_06); break;
                case 7: iconView.setBackgroundResource(R.mipmap.ic_cat_07); break;
                case 8: iconView.setBackgroundResource(R.mipmap.ic_cat_08); break;
                case 9: iconView.setBackgroundResource(R.mipmap.ic_cat_09); break;
                case 10: iconView.setBackgroundResource(R.mipmap.ic_cat_10); break;
                case 11: iconView.setBackgroundResource(R.mipmap.ic_cat_11); break;
                case 12: iconView.setBackgroundResource(R.mipmap.ic_cat_12); break;
                case 13: iconView.setBackgroundResource(R.mipmap.ic_cat_13); break;
                case 14: iconView.setBackgroundResource(R.mipmap.ic_cat_14); break;
                case 15: iconView.setBackgroundResource(R.mipmap.ic_cat_15); break;
                case 16: iconView.setBackgroundResource(R.mipmap.ic_cat_16); break;
                case 17: iconView.setBackgroundResource(R.mipmap.ic_cat_17); break;
                case 18: iconView.setBackgroundResource(R.mipmap.ic_cat_18); break;
                case 19: iconView.setBackgroundResource(R.mipmap.ic_cat_19); break;
                case 20: iconView.setBackgroundResource(R.mipmap.ic_cat_20); break;
                case 21: iconView.setBackgroundResource(R.mipmap.ic_cat_21); break;
                case 22: iconView.setBackgroundResource(R.mipmap.ic_cat_22); break;
                case 23: iconView.setBackgroundResource(R.mipmap.ic_cat_23); break;
                case 24: iconView.setBackgroundResource(R.mipmap.ic_cat_24); break;
                case 25: iconView.setBackgroundResource(R.mipmap.ic_cat_25); break;
                case 26: iconView.setBackgroundResource(R.mipmap.ic_cat_26); break;
                case 27: iconView.setBackgroundResource(R.mipmap.ic_cat_27); break;
                case 28: iconView.setBackgroundResource(R.mipmap.ic_cat_28); break;
                case 29: iconView.setBackgroundResource(R.mipmap.ic_cat_29); break;
                case 30: iconView.setBackgroundResource(R.mipmap.ic_cat_30); break;
                case 31: iconView.setBackgroundResource(R.mipmap.ic_cat_31); break;
                case 32: iconView.setBackgroundResource(R.mipmap.ic_cat_32); break;
                case 33: iconView.setBackgroundResource(R.mipmap.ic_cat_33); break;
                case 34: iconView.setBackgroundResource(R.mipmap.ic_cat_34); break;
                case 35: iconView.setBackgroundResource(R.mipmap.ic_cat_35); break;
                case 36: iconView.setBackgroundResource(R.mipmap.ic_cat_36); break;
                case 37: iconView.setBackgroundResource(R.mipmap.ic_cat_37); break;
                case 38: iconView.setBackgroundResource(R.mipmap.ic_cat_38); break;
                case 39: iconView.setBackgroundResource(R.mipmap.ic_cat_39); break;
                case 40: iconView.setBackgroundResource(R.mipmap.ic_cat_40); break;
                case 41: iconView.setBackgroundResource(R.mipmap.ic_cat_41); break;
                case 42: iconView.setBackgroundResource(R.mipmap.ic_cat_42); break;
                case 43: iconView.setBackgroundResource(R.mipmap.ic_cat_43); break;
                case 44: iconView.setBackgroundResource(R.mipmap.ic_cat_44); break;
                case 45: iconView.setBackgroundResource(R.mipmap.ic_cat_45); break;
                case 46: iconView.setBackgroundResource(R.mipmap.ic_cat_46); break;
                case 47: iconView.setBackgroundResource(R.mipmap.ic_cat_47); break;
                case 48: iconView.setBackgroundResource(R.mipmap.ic_cat_48); break;
                case 49: iconView.setBackgroundResource(R.mipmap.ic_cat_49); break;
                case 50: iconView.setBackgroundResource(R.mipmap.ic_cat_50); break;
                case 51: iconView.setBackgroundResource(R.mipmap.ic_cat_51); break;
                case 52: iconView.setBackgroundResource(R.mipmap.ic_cat_52); break;
                case 53: iconView.setBackgroundResource(R.mipmap.ic_cat_53); break;
                case 54: iconView.setBackgroundResource(R.mipmap.ic_cat_54); break;
                case 55: iconView.setBackgroundResource(R.mipmap.ic_cat_55); break;
                case 56: iconView.setBackgroundResource(R.mipmap.ic_cat_56); break;
                case 57: iconView.setBackgroundResource(R.mipmap.ic_cat_57); break;
                case 58: iconView.setBackgroundResource(R.mipmap.ic_cat_58); break;
                case 59: iconView.setBackgroundResource(R.mipmap.ic_cat_59); break;
                case 60: iconView.setBackgroundResource(R.mipmap.ic_cat_60); break;
                case 61: iconView.setBackgroundResource(R.mipmap.ic_cat_61); break;
                case 62: iconView.setBackgroundResource(R.mipmap.ic_cat_62); break;
                case 63: iconView.setBackgroundResource(R.mipmap.ic_cat_63); break;
                case 64: iconView.setBackgroundResource(R.mipmap.ic_cat_64); break;
                case 65: iconView.setBackgroundResource(R.mipmap.ic_cat_65); break;
                case 66: iconView.setBackgroundResource(R.mipmap.ic_cat_66); break;
                case 67: iconView.setBackgroundResource(R.mipmap.ic_cat_67); break;
                case 68: iconView.setBackgroundResource(R.mipmap.ic_cat_68); break;
                case 69: iconView.setBackgroundResource(R.mipmap.ic_cat_69); break;
                case 70: iconView.setBackgroundResource(R.mipmap.ic_cat_70); break;
                case 71: iconView.setBackgroundResource(R.mipmap.ic_cat_71); break;
                case 72: iconView.setBackgroundResource(R.mipmap.ic_cat_72); break;
                case 73: iconView.setBackgroundResource(R.mipmap.ic_cat_73); break;
                case 74: iconView.setBackgroundResource(R.mipmap.ic_cat_74); break;
                case 75: iconView.setBackgroundResource(R.mipmap.ic_cat_75); break;
                case 76: iconView.setBackgroundResource(R.mipmap.ic_cat_76); break;
                case 77: iconView.setBackgroundResource(R.mipmap.ic_cat_77); break;
                case 78: iconView.setBackgroundResource(R.mipmap.ic_cat_78); break;
                case 79: iconView.setBackgroundResource(R.mipmap.ic_cat_79); break;
                case 80: iconView.setBackgroundResource(R.mipmap.ic_cat_80); break;
                case 81: iconView.setBackgroundResource(R.mipmap.ic_cat_81); break;
                case 82: iconView.setBackgroundResource(R.mipmap.ic_cat_82); break;
                case 83: iconView.setBackgroundResource(R.mipmap.ic_cat_83); break;
            }

            color = c.getInt(3);
            int iColor = color;
            if (active) {
                // Color chosen by how many days remain until the alarm date
                Calendar fechaActual = Calendar.getInstance();
                Calendar fechaNac = Calendar.getInstance();
                int date = Integer.parseInt(c.getString(5).substring(0, 2));
                int month = Integer.parseInt(c.getString(5).substring(3, 5));
                int year = Integer.parseInt(c.getString(5).substring(6, 10));

                fechaNac.set(year, month-1, date);
                long alarmTime = fechaNac.getTimeInMillis();
                long currentTime = fechaActual.getTimeInMillis();

                int diff = (int) ((alarmTime - currentTime) / 86400000L);

                iColor = diff < 16 ? 5 : 3;
                if(diff < 4) iColor = 18;
                if(diff < 1) iColor = 11;
                if(diff < 0) iColor = 1;
            }

            switch (iColor) {
                case 1: AgendaUtils.setWaitingItemBackground(colorTheme, colorLayout); break;
                case 2: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera); break;
                case 3: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera); break;
                case 4: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera); break;
                case 5: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera); break;
                case 6: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera); break;
                case 7: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera); break;
                case 8: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera); break;
                case 9: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera); break;
                case 10: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera); break;
                case 11: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera); break;
                case 12: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera); break;
                case 13: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera); break;
                case 14: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera); break;
                case 15: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera); break;
                case 16: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera); break;
                case 17: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera); break;
                case 18: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera); break;
                case 19: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera); break;
                case 20: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera); break;
                case 21: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera); break;
                case 22: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera); break;
                case 23: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera); break;
                case 24: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera); break;
                case 25: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera); break;
                case 26: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera); break;
                case 27: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera); break;
                case 28: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera); break;
                case 29: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera); break;
                case 30: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera); break;
            }

            date = c.getString(5);
            dateText2.setText(AgendaUtils.formatDateLabel(date));

            defaultNotes = c.getString(6);
            endTimeView.setText(defaultNotes);

            activo = c.getInt(12);
            if(activo == 0) dateView.setText(R.string.btnNo);
            else if(activo == 1) dateView.setText(R.string.btnSi);

            periodType = c.getInt(13);
            if(periodType == 1){
                optionsLabel.setText(R.string.rdb1); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 2){
                optionsLabel.setText(R.string.rdb2); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 3){
                optionsLabel.setText(R.string.rdb3); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 4){
                optionsLabel.setText(R.string.rdb4); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 5){
                optionsLabel.setText(R.string.rdb5); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 6){
                optionsLabel.setText(R.string.rdb6); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 7){
                optionsLabel.setText(R.string.rdb7); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 8){
                optionsLabel.setText(R.string.rdb8); daysLayout.setVisibility(View.GONE);
            }else if(periodType == 9){
                optionsLabel.setText(R.string.rdb9); daysLayout.setVisibility(View.VISIBLE);
            }

            daysMask = c.getString(11);

            String strDias = "";
            String strD1 = getString(R.string.dia1); if(strD1.length() > 3) strD1 = strD1.substring(0, 3);
            String strD2 = getString(R.string.dia2); if(strD2.length() > 3) strD2 = strD2.substring(0, 3);
            String strD3 = getString(R.string.dia3); if(strD3.length() > 3) strD3 = strD3.substring(0, 3);
            String strD4 = getString(R.string.dia4); if(strD4.length() > 3) strD4 = strD4.substring(0, 3);
            String strD5 = getString(R.string.dia5); if(strD5.length() > 3) strD5 = strD5.substring(0, 3);
            String strD6 = getString(R.string.dia6); if(strD6.length() > 3) strD6 = strD6.substring(0, 3);
            String strD7 = getString(R.string.dia7); if(strD7.length() > 3) strD7 = strD7.substring(0, 3);

            if(daysMask.substring(1, 2).equals("1")) strDias = strDias + " " + strD1;
            if(daysMask.substring(2, 3).equals("1")) strDias = strDias + " " + strD2;
            if(daysMask.substring(3, 4).equals("1")) strDias = strDias + " " + strD3;
            if(daysMask.substring(4, 5).equals("1")) strDias = strDias + " " + strD4;
            if(daysMask.substring(5, 6).equals("1")) strDias = strDias + " " + strD5;
            if(daysMask.substring(6, 7).equals("1")) strDias = strDias + " " + strD6;
            if(daysMask.substring(0, 1).equals("1")) strDias = strDias + " " + strD7;
            dateLabel.setText(strDias);

            accion = c.getInt(15);
            if(accion == 1) actionView.setText(R.string.act1);
            else if(accion == 2) actionView.setText(R.string.act2);
            else if(accion == 3) actionView.setText(R.string.act3);
            else if(accion == 4) actionView.setText(R.string.act4);
            else if(accion == 5) actionView.setText(R.string.act5);

            avisoPrevio = c.getInt(14);
            if(avisoPrevio == 0){
                alarmText.setText(R.string.btnNo);
                hourAlarmLayout.setVisibility(View.GONE);
                dateAlarmLayout.setVisibility(View.GONE);
                layoutAviso3.setVisibility(View.GONE);
            }else if(avisoPrevio == 1){
                alarmText.setText(R.string.btnSi);
                hourAlarmLayout.setVisibility(View.VISIBLE);
                dateAlarmLayout.setVisibility(View.VISIBLE);
                layoutAviso3.setVisibility(View.VISIBLE);
            }

            alarmDate = c.getString(7);
            dateAlarmText.setText(AgendaUtils.formatDateLabel(alarmDate));

            alarmTime = c.getString(8);
            hourAlarmText.setText(alarmTime);

            descripcion = c.getString(9);
            channelId = c.getString(10);
            descripcion = descripcion.replace("´", "'");
            eventDateLabel.setText(descripcion);

            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

}
