package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vista de edición de un aviso.
 * Esta interfaz permite vizualizar y modificar los datos asociados a un aviso.
 */

public class AlarmEditFragment extends Fragment {

    private TextView alarmText;
    private ImageView iconView;
    private TextView dateLabel;
    private TextView dateView;
    private TextView hourView;
    private TextView endTimeView;
    // Identificador del aviso
    private String avisoCode;
    // Identificador del tipo de icono
    private int iconIndex;
    // Si es cierto, se oculta la opción de elegir color
    private boolean active;
    // Tema de color del diálogo
    private int colorTheme;
    // Tamaño de fuente
    private int textSize;

    interface EditCallback {
        void onEdit(String codAvi);
    }

    private static EditCallback NO_LISTENER = (s) -> { };
    private EditCallback listener = NO_LISTENER;

    private void showIconDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(l());
        View dialogView = l().getLayoutInflater().inflate(
                R.layout.dialog_avisos_icono,
                null
        );
        LinearLayout llyIcono = dialogView.findViewById(R.id.IconoDialog);
        LinearLayout llyCabe = dialogView.findViewById(R.id.LayoutCabe);

        // Temática de los elementos
        switch (colorTheme) {

            case 1:
                llyCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.blaBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(l(), R.color.blaApp));
                break;

            case 2: // Oliva
                llyCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.oliBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(l(), R.color.oliApp));
                break;

            case 3: // Verde
                llyCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.verBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(l(), R.color.verApp));
                break;

            case 4: // Azul
                llyCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.azuBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(l(), R.color.azuApp));
                break;

            case 5:
                llyCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.narBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(l(), R.color.narApp));
                break;

            case 6: // Rojo
                llyCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.rojBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(l(), R.color.rojApp));
                break;

            case 7: // Negro
                llyCabe.setBackgroundColor(ContextCompat.getColor(l(), R.color.negBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(l(), R.color.negApp));
                break;
        }

        // Título
        TextView titDialog = dialogView.findViewById(R.id.TitDialog);
        titDialog.setTextSize(textSize + 1);
        titDialog.setText(M(R.string.btnImagen));

        // Botones
        LinearLayout ilyIcono00 = dialogView.findViewById(R.id.Icono_00);
        LinearLayout ilyIcono01 = dialogView.findViewById(R.id.Icono_01);
        LinearLayout ilyIcono02 = dialogView.findViewById(R.id.Icono_02);
        LinearLayout ilyIcono03 = dialogView.findViewById(R.id.Icono_03);
        LinearLayout ilyIcono04 = dialogView.findViewById(R.id.Icono_04);
        LinearLayout ilyIcono05 = dialogView.findViewById(R.id.Icono_05);
        LinearLayout ilyIcono06 = dialogView.findViewById(R.id.Icono_06);
        LinearLayout ilyIcono07 = dialogView.findViewById(R.id.Icono_07);
        LinearLayout ilyIcono08 = dialogView.findViewById(R.id.Icono_08);
        LinearLayout ilyIcono09 = dialogView.findViewById(R.id.Icono_09);
        LinearLayout ilyIcono10 = dialogView.findViewById(R.id.Icono_10);
        LinearLayout ilyIcono11 = dialogView.findViewById(R.id.Icono_11);
        LinearLayout ilyIcono12 = dialogView.findViewById(R.id.Icono_12);
        LinearLayout ilyIcono13 = dialogView.findViewById(R.id.Icono_13);
        LinearLayout ilyIcono14 = dialogView.findViewById(R.id.Icono_14);
        LinearLayout ilyIcono15 = dialogView.findViewById(R.id.Icono_15);
        LinearLayout ilyIcono16 = dialogView.findViewById(R.id.Icono_16);
        LinearLayout ilyIcono17 = dialogView.findViewById(R.id.Icono_17);
        LinearLayout ilyIcono18 = dialogView.findViewById(R.id.Icono_18);
        LinearLayout ilyIcono19 = dialogView.findViewById(R.id.Icono_19);
        LinearLayout ilyIcono20 = dialogView.findViewById(R.id.Icono_20);
        LinearLayout ilyIcono21 = dialogView.findViewById(R.id.Icono_21);
        LinearLayout ilyIcono22 = dialogView.findViewById(R.id.Icono_22);
        LinearLayout ilyIcono23 = dialogView.findViewById(R.id.Icono_23);
        LinearLayout ilyIcono24 = dialogView.findViewById(R.id.Icono_24);
        LinearLayout ilyIcono25 = dialogView.findViewById(R.id.Icono_25);
        LinearLayout ilyIcono26 = dialogView.findViewById(R.id.Icono_26);
        LinearLayout ilyIcono27 = dialogView.findViewById(R.id.Icono_27);
        LinearLayout ilyIcono28 = dialogView.findViewById(R.id.Icono_28);
        LinearLayout ilyIcono29 = dialogView.findViewById(R.id.Icono_29);
        LinearLayout ilyIcono30 = dialogView.findViewById(R.id.Icono_30);
        LinearLayout ilyIcono31 = dialogView.findViewById(R.id.Icono_31);
        LinearLayout ilyIcono32 = dialogView.findViewById(R.id.Icono_32);
        LinearLayout ilyIcono33 = dialogView.findViewById(R.id.Icono_33);
        LinearLayout ilyIcono34 = dialogView.findViewById(R.id.Icono_34);
        LinearLayout ilyIcono35 = dialogView.findViewById(R.id.Icono_35);
        LinearLayout ilyIcono36 = dialogView.findViewById(R.id.Icono_36);
        LinearLayout ilyIcono37 = dialogView.findViewById(R.id.Icono_37);
        LinearLayout ilyIcono38 = dialogView.findViewById(R.id.Icono_38);
        LinearLayout ilyIcono39 = dialogView.findViewById(R.id.Icono_39);
        LinearLayout ilyIcono40 = dialogView.findViewById(R.id.Icono_40);
        LinearLayout ilyIcono41 = dialogView.findViewById(R.id.Icono_41);
        LinearLayout ilyIcono42 = dialogView.findViewById(R.id.Icono_42);
        LinearLayout ilyIcono43 = dialogView.findViewById(R.id.Icono_43);
        LinearLayout ilyIcono44 = dialogView.findViewById(R.id.Icono_44);
        LinearLayout ilyIcono45 = dialogView.findViewById(R.id.Icono_45);
        LinearLayout ilyIcono46 = dialogView.findViewById(R.id.Icono_46);
        LinearLayout ilyIcono47 = dialogView.findViewById(R.id.Icono_47);
        LinearLayout ilyIcono48 = dialogView.findViewById(R.id.Icono_48);
        LinearLayout ilyIcono49 = dialogView.findViewById(R.id.Icono_49);
        LinearLayout ilyIcono50 = dialogView.findViewById(R.id.Icono_50);
        LinearLayout ilyIcono51 = dialogView.findViewById(R.id.Icono_51);
        LinearLayout ilyIcono52 = dialogView.findViewById(R.id.Icono_52);
        LinearLayout ilyIcono53 = dialogView.findViewById(R.id.Icono_53);
        LinearLayout ilyIcono54 = dialogView.findViewById(R.id.Icono_54);
        LinearLayout ilyIcono55 = dialogView.findViewById(R.id.Icono_55);
        LinearLayout ilyIcono56 = dialogView.findViewById(R.id.Icono_56);
        LinearLayout ilyIcono57 = dialogView.findViewById(R.id.Icono_57);
        LinearLayout ilyIcono58 = dialogView.findViewById(R.id.Icono_58);
        LinearLayout ilyIcono59 = dialogView.findViewById(R.id.Icono_59);
        LinearLayout ilyIcono60 = dialogView.findViewById(R.id.Icono_60);
        LinearLayout ilyIcono61 = dialogView.findViewById(R.id.Icono_61);
        LinearLayout ilyIcono62 = dialogView.findViewById(R.id.Icono_62);
        LinearLayout ilyIcono63 = dialogView.findViewById(R.id.Icono_63);
        LinearLayout ilyIcono64 = dialogView.findViewById(R.id.Icono_64);
        LinearLayout ilyIcono65 = dialogView.findViewById(R.id.Icono_65);
        LinearLayout ilyIcono66 = dialogView.findViewById(R.id.Icono_66);
        LinearLayout ilyIcono67 = dialogView.findViewById(R.id.Icono_67);
        LinearLayout ilyIcono68 = dialogView.findViewById(R.id.Icono_68);
        LinearLayout ilyIcono69 = dialogView.findViewById(R.id.Icono_69);
        LinearLayout ilyIcono70 = dialogView.findViewById(R.id.Icono_70);
        LinearLayout ilyIcono71 = dialogView.findViewById(R.id.Icono_71);
        LinearLayout ilyIcono72 = dialogView.findViewById(R.id.Icono_72);
        LinearLayout ilyIcono73 = dialogView.findViewById(R.id.Icono_73);
        LinearLayout ilyIcono74 = dialogView.findViewById(R.id.Icono_74);
        LinearLayout ilyIcono75 = dialogView.findViewById(R.id.Icono_75);
        LinearLayout ilyIcono76 = dialogView.findViewById(R.id.Icono_76);
        LinearLayout ilyIcono77 = dialogView.findViewById(R.id.Icono_77);
        LinearLayout ilyIcono78 = dialogView.findViewById(R.id.Icono_78);
        LinearLayout ilyIcono79 = dialogView.findViewById(R.id.Icono_79);
        LinearLayout ilyIcono80 = dialogView.findViewById(R.id.Icono_80);
        LinearLayout ilyIcono81 = dialogView.findViewById(R.id.Icono_81);
        LinearLayout ilyIcono82 = dialogView.findViewById(R.id.Icono_82);
        LinearLayout ilyIcono83 = dialogView.findViewById(R.id.Icono_83);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        ilyIcono00.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 0;
            iconView.setBackgroundResource(R.mipmap.ic_cat_00);
            saveIcon();
        });

        ilyIcono01.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 1;
            iconView.setBackgroundResource(R.mipmap.ic_cat_01);
            saveIcon();
        });

        ilyIcono02.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 2;
            iconView.setBackgroundResource(R.mipmap.ic_cat_02);
            saveIcon();
        });

        ilyIcono03.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 3;
            iconView.setBackgroundResource(R.mipmap.ic_cat_03);
            saveIcon();
        });

        ilyIcono04.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 4;
            iconView.setBackgroundResource(R.mipmap.ic_cat_04);
            saveIcon();
        });

        ilyIcono05.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 5;
            iconView.setBackgroundResource(R.mipmap.ic_cat_05);
            saveIcon();
        });

        ilyIcono06.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 6;
            iconView.setBackgroundResource(R.mipmap.ic_cat_06);
            saveIcon();
        });

        ilyIcono07.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 7;
            iconView.setBackgroundResource(R.mipmap.ic_cat_07);
            saveIcon();
        });

        ilyIcono08.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 8;
            iconView.setBackgroundResource(R.mipmap.ic_cat_08);
            saveIcon();
        });

        ilyIcono09.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 9;
            iconView.setBackgroundResource(R.mipmap.ic_cat_09);
            saveIcon();
        });

        ilyIcono10.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 10;
            iconView.setBackgroundResource(R.mipmap.ic_cat_10);
            saveIcon();
        });

        ilyIcono11.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 11;
            iconView.setBackgroundResource(R.mipmap.ic_cat_11);
            saveIcon();
        });

        ilyIcono12.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 12;
            iconView.setBackgroundResource(R.mipmap.ic_cat_12);
            saveIcon();
        });

        ilyIcono13.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 13;
            iconView.setBackgroundResource(R.mipmap.ic_cat_13);
            saveIcon();
        });

        ilyIcono14.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 14;
            iconView.setBackgroundResource(R.mipmap.ic_cat_14);
            saveIcon();
        });

        ilyIcono15.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 15;
            iconView.setBackgroundResource(R.mipmap.ic_cat_15);
            saveIcon();
        });

        ilyIcono16.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 16;
            iconView.setBackgroundResource(R.mipmap.ic_cat_16);
            saveIcon();
        });

        ilyIcono17.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 17;
            iconView.setBackgroundResource(R.mipmap.ic_cat_17);
            saveIcon();
        });

        ilyIcono18.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 18;
            iconView.setBackgroundResource(R.mipmap.ic_cat_18);
            saveIcon();
        });

        ilyIcono19.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 19;
            iconView.setBackgroundResource(R.mipmap.ic_cat_19);
            saveIcon();
        });

        ilyIcono20.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 20;
            iconView.setBackgroundResource(R.mipmap.ic_cat_20);
            saveIcon();
        });

        ilyIcono21.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 21;
            iconView.setBackgroundResource(R.mipmap.ic_cat_21);
            saveIcon();
        });

        ilyIcono22.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 22;
            iconView.setBackgroundResource(R.mipmap.ic_cat_22);
            saveIcon();
        });

        ilyIcono23.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 23;
            iconView.setBackgroundResource(R.mipmap.ic_cat_23);
            saveIcon();
        });

        ilyIcono24.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 24;
            iconView.setBackgroundResource(R.mipmap.ic_cat_24);
            saveIcon();
        });

        ilyIcono25.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 25;
            iconView.setBackgroundResource(R.mipmap.ic_cat_25);
            saveIcon();
        });

        ilyIcono26.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 26;
            iconView.setBackgroundResource(R.mipmap.ic_cat_26);
            saveIcon();
        });

        ilyIcono27.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 27;
            iconView.setBackgroundResource(R.mipmap.ic_cat_27);
            saveIcon();
        });

        ilyIcono28.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 28;
            iconView.setBackgroundResource(R.mipmap.ic_cat_28);
            saveIcon();
        });

        ilyIcono29.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 29;
            iconView.setBackgroundResource(R.mipmap.ic_cat_29);
            saveIcon();
        });

        ilyIcono30.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 30;
            iconView.setBackgroundResource(R.mipmap.ic_cat_30);
            saveIcon();
        });

        ilyIcono31.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 31;
            iconView.setBackgroundResource(R.mipmap.ic_cat_31);
            saveIcon();
        });

        ilyIcono32.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 32;
            iconView.setBackgroundResource(R.mipmap.ic_cat_32);
            saveIcon();
        });

        ilyIcono33.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 33;
            iconView.setBackgroundResource(R.mipmap.ic_cat_33);
            saveIcon();
        });

        ilyIcono34.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 34;
            iconView.setBackgroundResource(R.mipmap.ic_cat_34);
            saveIcon();
        });

        ilyIcono35.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 35;
            iconView.setBackgroundResource(R.mipmap.ic_cat_35);
            saveIcon();
        });

        ilyIcono36.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 36;
            iconView.setBackgroundResource(R.mipmap.ic_cat_36);
            saveIcon();
        });

        ilyIcono37.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 37;
            iconView.setBackgroundResource(R.mipmap.ic_cat_37);
            saveIcon();
        });

        ilyIcono38.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 38;
            iconView.setBackgroundResource(R.mipmap.ic_cat_38);
            saveIcon();
        });

        ilyIcono39.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 39;
            iconView.setBackgroundResource(R.mipmap.ic_cat_39);
            saveIcon();
        });

        ilyIcono40.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 40;
            iconView.setBackgroundResource(R.mipmap.ic_cat_40);
            saveIcon();
        });

        ilyIcono41.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 41;
            iconView.setBackgroundResource(R.mipmap.ic_cat_41);
            saveIcon();
        });

        ilyIcono42.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 42;
            iconView.setBackgroundResource(R.mipmap.ic_cat_42);
            saveIcon();
        });

        ilyIcono43.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 43;
            iconView.setBackgroundResource(R.mipmap.ic_cat_43);
            saveIcon();
        });

        ilyIcono44.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 44;
            iconView.setBackgroundResource(R.mipmap.ic_cat_44);
            saveIcon();
        });

        ilyIcono45.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 45;
            iconView.setBackgroundResource(R.mipmap.ic_cat_45);
            saveIcon();
        });

        ilyIcono46.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 46;
            iconView.setBackgroundResource(R.mipmap.ic_cat_46);
            saveIcon();
        });

        ilyIcono47.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 47;
            iconView.setBackgroundResource(R.mipmap.ic_cat_47);
            saveIcon();
        });

        ilyIcono48.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 48;
            iconView.setBackgroundResource(R.mipmap.ic_cat_48);
            saveIcon();
        });

        ilyIcono49.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 49;
            iconView.setBackgroundResource(R.mipmap.ic_cat_49);
            saveIcon();
        });

        ilyIcono50.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 50;
            iconView.setBackgroundResource(R.mipmap.ic_cat_50);
            saveIcon();
        });

        ilyIcono51.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 51;
            iconView.setBackgroundResource(R.mipmap.ic_cat_51);
            saveIcon();
        });

        ilyIcono52.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 52;
            iconView.setBackgroundResource(R.mipmap.ic_cat_52);
            saveIcon();
        });

        ilyIcono53.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 53;
            iconView.setBackgroundResource(R.mipmap.ic_cat_53);
            saveIcon();
        });

        ilyIcono54.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 54;
            iconView.setBackgroundResource(R.mipmap.ic_cat_54);
            saveIcon();
        });

        ilyIcono55.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 55;
            iconView.setBackgroundResource(R.mipmap.ic_cat_55);
            saveIcon();
        });

        ilyIcono56.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 56;
            iconView.setBackgroundResource(R.mipmap.ic_cat_56);
            saveIcon();
        });

        ilyIcono57.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 57;
            iconView.setBackgroundResource(R.mipmap.ic_cat_57);
            saveIcon();
        });

        ilyIcono58.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 58;
            iconView.setBackgroundResource(R.mipmap.ic_cat_58);
            saveIcon();
        });

        ilyIcono59.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 59;
            iconView.setBackgroundResource(R.mipmap.ic_cat_59);
            saveIcon();
        });

        ilyIcono60.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 60;
            iconView.setBackgroundResource(R.mipmap.ic_cat_60);
            saveIcon();
        });

        ilyIcono61.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 61;
            iconView.setBackgroundResource(R.mipmap.ic_cat_61);
            saveIcon();
        });

        ilyIcono62.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 62;
            iconView.setBackgroundResource(R.mipmap.ic_cat_62);
            saveIcon();
        });

        ilyIcono63.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 63;
            iconView.setBackgroundResource(R.mipmap.ic_cat_63);
            saveIcon();
        });

        ilyIcono64.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 64;
            iconView.setBackgroundResource(R.mipmap.ic_cat_64);
            saveIcon();
        });

        ilyIcono65.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 65;
            iconView.setBackgroundResource(R.mipmap.ic_cat_65);
            saveIcon();
        });

        ilyIcono66.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 66;
            iconView.setBackgroundResource(R.mipmap.ic_cat_66);
            saveIcon();
        });

        ilyIcono67.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 67;
            iconView.setBackgroundResource(R.mipmap.ic_cat_67);
            saveIcon();
        });

        ilyIcono68.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 68;
            iconView.setBackgroundResource(R.mipmap.ic_cat_68);
            saveIcon();
        });

        ilyIcono69.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 69;
            iconView.setBackgroundResource(R.mipmap.ic_cat_69);
            saveIcon();
        });

        ilyIcono70.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 70;
            iconView.setBackgroundResource(R.mipmap.ic_cat_70);
            saveIcon();
        });

        ilyIcono71.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 71;
            iconView.setBackgroundResource(R.mipmap.ic_cat_71);
            saveIcon();
        });

        ilyIcono72.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 72;
            iconView.setBackgroundResource(R.mipmap.ic_cat_72);
            saveIcon();
        });

        ilyIcono73.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 73;
            iconView.setBackgroundResource(R.mipmap.ic_cat_73);
            saveIcon();
        });

        ilyIcono74.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 74;
            iconView.setBackgroundResource(R.mipmap.ic_cat_74);
            saveIcon();
        });

        ilyIcono75.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 75;
            iconView.setBackgroundResource(R.mipmap.ic_cat_75);
            saveIcon();
        });

        ilyIcono76.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 76;
            iconView.setBackgroundResource(R.mipmap.ic_cat_76);
            saveIcon();
        });

        ilyIcono77.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 77;
            iconView.setBackgroundResource(R.mipmap.ic_cat_77);
            saveIcon();
        });

        ilyIcono78.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 78;
            iconView.setBackgroundResource(R.mipmap.ic_cat_78);
            saveIcon();
        });

        ilyIcono79.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 79;
            iconView.setBackgroundResource(R.mipmap.ic_cat_79);
            saveIcon();
        });

        ilyIcono80.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 80;
            iconView.setBackgroundResource(R.mipmap.ic_cat_80);
            saveIcon();
        });

        ilyIcono81.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 81;
            iconView.setBackgroundResource(R.mipmap.ic_cat_81);
            saveIcon();
        });

        ilyIcono82.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 82;
            iconView.setBackgroundResource(R.mipmap.ic_cat_82);
            saveIcon();
        });

        ilyIcono83.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 83;
            iconView.setBackgroundResource(R.mipmap.ic_cat_83);
            saveIcon();
        });
    }

    private void saveIcon() {

        // Marca de tiempo de la modificación
        Date dtmFecSys = new Date();
        SimpleDateFormat sdfFecSys = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String sFecSys = sdfFecSys.format(dtmFecSys);

        SQLiteDatabase sqlDataBase = DatabaseManager.getInstance().openDatabase();
        sqlDataBase.execSQL(
                "UPDATE tAvisos SET icono = ?, timeStamp = ? WHERE codAvi = ?",
                new Object[]{String.valueOf(iconIndex), sFecSys, avisoCode}
        );
        AppUtils.updateAviWidgets(l());

        AppUtils.markSincroSynced(l().getApplicationContext());

        DatabaseManager.getInstance().closeDatabase();
    }


    @Override
    public void b0(Bundle savedInstanceState) {

        super.b0(savedInstanceState);

        initDatabase();

        readArguments();

        bindViews();

        loadPreferences();

        cargarAviso();

        bindClickListeners();

        bindSaveListener();
    }

    @Override
    public void h0(Bundle savedInstanceState) {

        super.h0(savedInstanceState);

        // La actividad debe implementar el callback
        FragmentActivity actividad = l();
        if (actividad instanceof EditCallback) {
            listener = (EditCallback) actividad;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_calendar_edita, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Retiramos la opción de cambiar color
        if (active) {
            MenuItem item = menu.findItem(R.id.SelectColor);
            if (item != null)
                item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Vinculación del fragmento con la descripción del layout
        return inflater.inflate(R.layout.fragment_calendar_edita, container, false);
    }

    @Override
    public void q0() {
        super.q0();
        listener = NO_LISTENER;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.ActualizarAviso) {
            updateAlarm();
        } else if (itemId == R.id.EliminarAviso) {
            deleteAlarm();
        } else if (itemId == R.id.SelectColor) {
            showColorDialog();
        }
        return super.onOptionsItemSelected(item);
    }
}
