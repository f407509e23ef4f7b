package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AlarmEditFragment extends Fragment  {

    private int textSize;
    private int color;
    private int colorTheme;
    private LinearLayout ColorLayout;

    /***********************************************
     SHOW COLOR DIALOG
     ***********************************************/
    private void showColorDialog(){
        // Crea el cuadro de diálogo
        AlertDialog.Builder builderColorDialog = new AlertDialog.Builder(l());
        final View mView = l().getLayoutInflater().inflate(R.layout.dialog_colores_fondo, null);

        // Constantes para el cuadro de diálogo
        final int COLOR_SEL = 1;
        final int COLOR_02 = 2;
        final int COLOR_03 = 3;
        final int COLOR_04 = 4;
        final int COLOR_05 = 5;
        final int COLOR_06 = 6;
        final int COLOR_07 = 7;
        final int COLOR_08 = 8;
        final int COLOR_09 = 9;
        final int COLOR_10 = 10;
        final int COLOR_11 = 11;
        final int COLOR_12 = 12;
        final int COLOR_13 = 13;
        final int COLOR_14 = 14;
        final int COLOR_15 = 15;
        final int COLOR_16 = 16;
        final int COLOR_17 = 17;
        final int COLOR_18 = 18;
        final int COLOR_19 = 19;
        final int COLOR_20 = 20;
        final int COLOR_21 = 21;
        final int COLOR_22 = 22;
        final int COLOR_23 = 23;
        final int COLOR_24 = 24;
        final int COLOR_25 = 25;
        final int COLOR_26 = 26;
        final int COLOR_27 = 27;
        final int COLOR_28 = 28;
        final int COLOR_29 = 29;
        final int COLOR_30 = 30;

        // Objetos del diálogo
        final LinearLayout LayoutColorDialog = (LinearLayout)mView.findViewById(R.id.ColorFondoDialog);
        final LinearLayout LayoutDialogCabe = (LinearLayout)mView.findViewById(R.id.LayoutCabe);
        TextView itemDialog = (TextView) mView.findViewById(R.id.TitDialog); // Asigna el tamaño de texto
        LinearLayout Color01 = (LinearLayout)mView.findViewById(R.id.Color_01);
        LinearLayout Color02 = (LinearLayout)mView.findViewById(R.id.Color_02);
        LinearLayout Color03 = (LinearLayout)mView.findViewById(R.id.Color_03);
        LinearLayout Color04 = (LinearLayout)mView.findViewById(R.id.Color_04);
        LinearLayout Color05 = (LinearLayout)mView.findViewById(R.id.Color_05);
        LinearLayout Color06 = (LinearLayout)mView.findViewById(R.id.Color_06);
        LinearLayout Color07 = (LinearLayout)mView.findViewById(R.id.Color_07);
        LinearLayout Color08 = (LinearLayout)mView.findViewById(R.id.Color_08);
        LinearLayout Color09 = (LinearLayout)mView.findViewById(R.id.Color_09);
        LinearLayout Color10 = (LinearLayout)mView.findViewById(R.id.Color_10);
        LinearLayout Color11 = (LinearLayout)mView.findViewById(R.id.Color_11);
        LinearLayout Color12 = (LinearLayout)mView.findViewById(R.id.Color_12);
        LinearLayout Color13 = (LinearLayout)mView.findViewById(R.id.Color_13);
        LinearLayout Color14 = (LinearLayout)mView.findViewById(R.id.Color_14);
        LinearLayout Color15 = (LinearLayout)mView.findViewById(R.id.Color_15);
        LinearLayout Color16 = (LinearLayout)mView.findViewById(R.id.Color_16);
        LinearLayout Color17 = (LinearLayout)mView.findViewById(R.id.Color_17);
        LinearLayout Color18 = (LinearLayout)mView.findViewById(R.id.Color_18);
        LinearLayout Color19 = (LinearLayout)mView.findViewById(R.id.Color_19);
        LinearLayout Color20 = (LinearLayout)mView.findViewById(R.id.Color_20);
        LinearLayout Color21 = (LinearLayout)mView.findViewById(R.id.Color_21);
        LinearLayout Color22 = (LinearLayout)mView.findViewById(R.id.Color_22);
        LinearLayout Color23 = (LinearLayout)mView.findViewById(R.id.Color_23);
        LinearLayout Color24 = (LinearLayout)mView.findViewById(R.id.Color_24);
        LinearLayout Color25 = (LinearLayout)mView.findViewById(R.id.Color_25);
        LinearLayout Color26 = (LinearLayout)mView.findViewById(R.id.Color_26);
        LinearLayout Color27 = (LinearLayout)mView.findViewById(R.id.Color_27);
        LinearLayout Color28 = (LinearLayout)mView.findViewById(R.id.Color_28);
        LinearLayout Color29 = (LinearLayout)mView.findViewById(R.id.Color_29);
        LinearLayout Color30 = (LinearLayout)mView.findViewById(R.id.Color_30);

        // INICIO TEMA APP + TAMAÑO TEXTO DIALOGOS
        switch (colorTheme){
            case 1:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.blaBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.blaApp));
                break;
            case 2:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.oliBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.oliApp));
                break;
            case 3:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.verBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.verApp));
                break;
            case 4:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.azuBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.azuApp));
                break;
            case 5:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.narBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.narApp));
                break;
            case 6:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.rojBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.rojApp));
                break;
            case 7:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.negBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(l(), R.color.negApp));
                break;
        }

        itemDialog.setTextSize(textSize+1);
        // FIN TEMA APP + TAMAÑO TEXTO DIALOGOS

        builderColorDialog.setView(mView);
        final AlertDialog alertDialog = builderColorDialog.create();
        alertDialog.show();

        // Listeners
        Color01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_SEL;
                AgendaUtils.setWaitingItemBackground(colorTheme, ColorLayout);
                updateAvisoColor();
            }
        });

        Color02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_02;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                updateAvisoColor();
            }
        });

        Color03.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_03;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                updateAvisoColor();
            }
        });

        Color04.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_04;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                updateAvisoColor();
            }
        });

        Color05.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_05;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                updateAvisoColor();
            }
        });

        Color06.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_06;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                updateAvisoColor();
            }
        });

        Color07.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_07;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                updateAvisoColor();
            }
        });

        Color08.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_08;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                updateAvisoColor();
            }
        });

        Color09.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_09;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                updateAvisoColor();
            }
        });

        Color10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_10;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                updateAvisoColor();
            }
        });

        Color11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_11;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                updateAvisoColor();
            }
        });

        Color12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_12;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                updateAvisoColor();
            }
        });

        Color13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_13;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                updateAvisoColor();
            }
        });

        Color14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_14;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                updateAvisoColor();
            }
        });

        Color15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_15;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                updateAvisoColor();
            }
        });

        Color16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_16;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                updateAvisoColor();
            }
        });

        Color17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_17;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                updateAvisoColor();
            }
        });

        Color18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_18;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                updateAvisoColor();
            }
        });

        Color19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_19;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                updateAvisoColor();
            }
        });

        Color20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_20;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                updateAvisoColor();
            }
        });

        Color21.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_21;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
                updateAvisoColor();
            }
        });

        Color22.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_22;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
                updateAvisoColor();
            }
        });

        Color23.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_23;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
                updateAvisoColor();
            }
        });

        Color24.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_24;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
                updateAvisoColor();
            }
        });

        Color25.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_25;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
                updateAvisoColor();
            }
        });

        Color26.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_26;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
                updateAvisoColor();
            }
        });

        Color27.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_27;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
                updateAvisoColor();
            }
        });

        Color28.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_28;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
                updateAvisoColor();
            }
        });

        Color29.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_29;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
                updateAvisoColor();
            }
        });

        Color30.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_30;
                ColorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
                updateAvisoColor();
            }
        });

    }
}
