/*
 * Creates and migrates the app's SQLite schema: diary, notes, tasks, contacts, tClaves, reminders,
 * drawings, weather and notification channel tables, most keyed by a text code and carrying a
 * timeStamp and an isDel flag. A new install runs onCreate, which builds the current layout
 * directly. An older install runs onUpgrade, which falls through a chain of private step methods
 * from the stored version up to the current one. The steps must keep that order, because later
 * ones read or fill columns that earlier ones add. The stored Context is read only by the last
 * step, which uses it to fetch encryption settings from the default shared preferences.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gestiona la BBDD
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept so that addNewVersion07 can open the default shared preferences during an upgrade. No
     * other method here reads it.
     */
    private Context context;

    /**
     * The database is named DBMiAgenda and is at version 22. When the version on disk is lower,
     * the framework calls onUpgrade with the stored number, so raising this number needs a new
     * case in onUpgrade and matching changes in onCreate.
     */
    public DatabaseHelper(Context context) {
        super(context, "DBMiAgenda", null, 22);
        this.context = context;
    }

    /**
     * Builds the version 22 schema in one pass for a new install, so it has to end with the same
     * tables and columns that the upgrade chain produces. A column added in a future step must
     * also be added here. Boolean columns are declared BOOLEAN, but the upgrade steps store and
     * compare the text 'false'.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tDiarioCab (codDia TEXT, sDia TEXT, nDia TEXT, mes TEXT, ano TEXT, hora TEXT, fecha TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tDiarioDat (codDia TEXT, codDda TEXT, tipo TEXT, texto TEXT, posicion INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tNotas (codNot TEXT, fecha TEXT, hora TEXT, titulo TEXT, texto TEXT, color INTEGER, timeStamp TEXT, posicion INTEGER, isDel BOOLEAN, codGrp TEXT, nomGrp TEXT, posGrp INTEGER, tipNota TEXT)");
        db.execSQL("CREATE TABLE tNotasGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tTareasCab (codTar TEXT, fecha TEXT, hora TEXT, titulo TEXT, color INTEGER, timeStamp TEXT, posicion INTEGER, isDel BOOLEAN, codGrp TEXT, nomGrp TEXT, posGrp INTEGER)");
        db.execSQL("CREATE TABLE tTareasDat (codTar TEXT, codTda TEXT, flag TEXT, texto TEXT, timeStamp TEXT, posicion INTEGER, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tTareasGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tContactos (codCon TEXT, nombre TEXT, empresa TEXT, cargo TEXT, email TEXT, url TEXT, telef1 TEXT, telef2 TEXT, fax TEXT, direccion TEXT, poblacion TEXT, provincia TEXT, cpostal TEXT, pais TEXT, texto TEXT, color INTEGER, timeStamp TEXT, codGrp TEXT, nomGrp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tContacGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tClaves (codCla TEXT, titulo TEXT, url TEXT, email TEXT, usuario TEXT, clave TEXT, texto TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN, codGrp TEXT, nomGrp TEXT)");
        db.execSQL("CREATE TABLE tClavesGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tAvisos (codAvi TEXT, titulo TEXT, icono INTEGER, color INTEGER, fechaOrd TEXT, fechaEve TEXT, horaEve TEXT, fechaAvi TEXT, horaAvi TEXT, melodia TEXT, uriMelodia TEXT, diasAlarm TEXT, widget INTEGER, period INTEGER, notifi INTEGER, procesaAvi INTEGER, timeStamp TEXT, isDel BOOLEAN, codGrp TEXT, nomGrp TEXT, remarks TEXT)");
        db.execSQL("CREATE TABLE tAvisosGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tDibujos (codDib TEXT, titulo TEXT, fecha TEXT, hora TEXT, color INTEGER, timeStamp TEXT, posicion INTEGER, isDel BOOLEAN, codGrp TEXT, nomGrp TEXT, posGrp INTEGER)");
        db.execSQL("CREATE TABLE tDibujosGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("CREATE TABLE tMeteo (fecha TEXT, icono INTEGER, literal TEXT, humedad TEXT, presion TEXT, minima TEXT, maxima TEXT, velocidad TEXT, rumbo TEXT)");
        db.execSQL("CREATE TABLE tNotifCanal (idCanal TEXT, nombre TEXT, isVibrAvi BOOLEAN, ledColor INTEGER,  melodia TEXT, uriMelodia TEXT, timeStamp TEXT, isDel BOOLEAN)");
    }

    /**
     * The cases have no break, so execution starts at the stored version and falls through every
     * later step. For example, an oldVersion of 18 runs addNewVersion03, 04, 05 and 07, then stops
     * at the break under case 21. An oldVersion of 22 or more matches no case and does nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // versiones anteriores a la 14 se tratan como la 14
        switch (oldVersion < 14 ? 14 : oldVersion) {

            // Each case label is the version being left, and the call under it moves the schema to
            // the next version.
            case 14:

                addNewVersionAlfa(db);

            case 15:

                normalizeNames(db);

            case 16:

                addNewVersionBeta(db);

            case 17:

                addNewVersion02(db);

            case 18:

                addNewVersion03(db);

            case 19:

                addNewVersion04(db);

            case 20:

                addNewVersion05(db);

            // Last step, which reaches version 22. A new step has to go after this call, with the
            // break moved below it.
            case 21:

                addNewVersion07(db);
                break;

            default:
                break;

        }

    }

    /**
     * Adds the extended weather columns and the contact group columns. It creates tContacGrp
     * without isDel, which addNewVersionBeta adds in the next step.
     */
    private void addNewVersionAlfa(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE tMeteo ADD humedad TEXT");
        db.execSQL("ALTER TABLE tMeteo ADD presion TEXT");
        db.execSQL("ALTER TABLE tMeteo ADD minima TEXT");
        db.execSQL("ALTER TABLE tMeteo ADD maxima TEXT");
        db.execSQL("ALTER TABLE tMeteo ADD velocidad TEXT");
        db.execSQL("ALTER TABLE tMeteo ADD rumbo TEXT");
        db.execSQL("ALTER TABLE tContactos ADD codGrp TEXT");
        db.execSQL("ALTER TABLE tContactos ADD nomGrp TEXT");
        db.execSQL("CREATE TABLE tContacGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT)");

        // Existing contacts get an empty group code and group name instead of NULL.
        db.execSQL("UPDATE tContactos SET codGrp = '" + "" + "', nomGrp = '" + "" + "'");

    }

    /**
     * Rewrites every contact name and every tClaves title in Unicode NFD form, which splits an
     * accented letter such as é into e followed by a combining accent. Each updated row is stamped
     * with the current time, and the weather table is then cleared.
     */
    private void normalizeNames(SQLiteDatabase db) {

        // The 14-digit yyyyMMddHHmmss stamp is taken once, so every row updated by this step gets
        // the same timeStamp. Locale.US keeps the digits ASCII whatever the device locale.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = new Date();
        String dateAct = (formatter.format(date));

        Cursor c;
        String codigo;
        String nombre;

        // Reads all rows, soft-deleted ones included. Updates go by code, so if several rows share
        // a code, all of them end with the value computed from the last of those rows.
        c = db.rawQuery("SELECT codCon, nombre FROM tContactos", null);

        if (c.moveToFirst()) {
            do {
                codigo = c.getString(0);
                nombre = c.getString(1);
                // The values are bound as parameters rather than concatenated, so a quote inside a
                // name does not break the statement.
                db.execSQL("UPDATE tContactos SET nombre = ?, timeStamp = ? WHERE codCon = ?",
                        new Object[]{Normalizer.normalize(nombre, Normalizer.Form.NFD), dateAct, codigo});
            }
            while (c.moveToNext());
        }
        c.close();

        c = db.rawQuery("SELECT codCla, titulo FROM tClaves", null);

        if (c.moveToFirst()) {
            do {
                codigo = c.getString(0);
                nombre = c.getString(1);
                db.execSQL("UPDATE tClaves SET titulo = ?, timeStamp = ? WHERE codCla = ?",
                        new Object[]{Normalizer.normalize(nombre, Normalizer.Form.NFD), dateAct, codigo});
            }
            while (c.moveToNext());
        }
        c.close();

        // Weather rows are dropped rather than converted, and nothing in this step refills them.
        db.execSQL("DELETE FROM tMeteo");

    }

    /**
     * Adds the soft-delete flag to the tables that existed before this step and marks every
     * existing row with the text 'false', the same text that the group queries in addNewVersion03
     * compare against. The newer group tables are created in addNewVersion02 with isDel already
     * present.
     */
    private void addNewVersionBeta(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE tDiarioCab ADD isDel BOOLEAN");
        db.execSQL("UPDATE tDiarioCab SET isDel = 'false'");
        db.execSQL("ALTER TABLE tDiarioDat ADD isDel BOOLEAN");
        db.execSQL("UPDATE tDiarioDat SET isDel = 'false'");
        db.execSQL("ALTER TABLE tNotas ADD isDel BOOLEAN");
        db.execSQL("UPDATE tNotas SET isDel = 'false'");
        db.execSQL("ALTER TABLE tTareasCab ADD isDel BOOLEAN");
        db.execSQL("UPDATE tTareasCab SET isDel = 'false'");
        db.execSQL("ALTER TABLE tTareasDat ADD isDel BOOLEAN");
        db.execSQL("UPDATE tTareasDat SET isDel = 'false'");
        db.execSQL("ALTER TABLE tContactos ADD isDel BOOLEAN");
        db.execSQL("UPDATE tContactos SET isDel = 'false'");
        db.execSQL("ALTER TABLE tContacGrp ADD isDel BOOLEAN");
        db.execSQL("UPDATE tContacGrp SET isDel = 'false'");
        db.execSQL("ALTER TABLE tClaves ADD isDel BOOLEAN");
        db.execSQL("UPDATE tClaves SET isDel = 'false'");
        db.execSQL("ALTER TABLE tAvisos ADD isDel BOOLEAN");
        db.execSQL("UPDATE tAvisos SET isDel = 'false'");
        db.execSQL("ALTER TABLE tDibujos ADD isDel BOOLEAN");
        db.execSQL("UPDATE tDibujos SET isDel = 'false'");

    }

    /**
     * For notes, tasks, tClaves, drawings and reminders, adds the group code and name columns,
     * creates the matching group table, and blanks both columns on every existing row.
     */
    private void addNewVersion02(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE tNotas ADD codGrp TEXT");
        db.execSQL("ALTER TABLE tNotas ADD nomGrp TEXT");
        db.execSQL("CREATE TABLE tNotasGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("UPDATE tNotas SET codGrp = '" + "" + "', nomGrp = '" + "" + "'");

        db.execSQL("ALTER TABLE tTareasCab ADD codGrp TEXT");
        db.execSQL("ALTER TABLE tTareasCab ADD nomGrp TEXT");
        db.execSQL("CREATE TABLE tTareasGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("UPDATE tTareasCab SET codGrp = '" + "" + "', nomGrp = '" + "" + "'");

        db.execSQL("ALTER TABLE tClaves ADD codGrp TEXT");
        db.execSQL("ALTER TABLE tClaves ADD nomGrp TEXT");
        db.execSQL("CREATE TABLE tClavesGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("UPDATE tClaves SET codGrp = '" + "" + "', nomGrp = '" + "" + "'");

        db.execSQL("ALTER TABLE tDibujos ADD codGrp TEXT");
        db.execSQL("ALTER TABLE tDibujos ADD nomGrp TEXT");
        db.execSQL("CREATE TABLE tDibujosGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("UPDATE tDibujos SET codGrp = '" + "" + "', nomGrp = '" + "" + "'");

        db.execSQL("ALTER TABLE tAvisos ADD codGrp TEXT");
        db.execSQL("ALTER TABLE tAvisos ADD nomGrp TEXT");
        db.execSQL("CREATE TABLE tAvisosGrp (codGrp TEXT, nombre TEXT, color INTEGER, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("UPDATE tAvisos SET codGrp = '" + "" + "', nomGrp = '" + "" + "'");

    }

    /**
     * Gives notes, tasks and drawings a per-group position, posGrp. Every row first gets 0. Then,
     * for each non-deleted group ordered by name, the group's non-deleted members are numbered
     * from 1 in posicion order. For example, a group whose notes have posicion 5, 2 and 9 ends
     * with posGrp 2, 1 and 3. Rows whose codGrp matches no live group keep 0.
     */
    private void addNewVersion03(SQLiteDatabase db) {

        // Nota en grupos
        db.execSQL("ALTER TABLE tNotas ADD posGrp INTEGER");
        // Sets the baseline 0 before numbering, so rows that the loops below skip do not stay
        // NULL.
        db.execSQL("UPDATE tNotas SET posGrp = '0'");

        Cursor c = db.rawQuery("SELECT codGrp FROM tNotasGrp WHERE isDel='false' ORDER BY nombre ", null);

        if (c.moveToFirst()) {
            do {
                String codGrp = c.getString(0);

                // A nested cursor is opened for each group and closed before the outer cursor
                // advances, so at most two cursors are open at once.
                Cursor cx = db.rawQuery("SELECT codNot FROM tNotas WHERE codGrp = ? AND isDel='false' ORDER BY posicion ", new String[]{codGrp});

                if (cx.moveToFirst()) {
                    // The counter restarts for each group, so positions count within a group, not
                    // across the table.
                    int x = 0;
                    do {
                        String codNot = cx.getString(0);

                        x++;
                        // The position is bound as a string. SQLite's INTEGER column affinity
                        // stores such text as a number.
                        db.execSQL("UPDATE tNotas SET posGrp = ? WHERE codNot = ?", new Object[]{String.valueOf(x), codNot});
                    }
                    while (cx.moveToNext());
                }
                cx.close();
            }
            while (c.moveToNext());
        }
        c.close();


        // Tarea en grupos
        db.execSQL("ALTER TABLE tTareasCab ADD posGrp INTEGER");
        db.execSQL("UPDATE tTareasCab SET posGrp = '0'");

        // Same numbering for tasks, driven by the task group table.
        Cursor cz = db.rawQuery("SELECT codGrp FROM tTareasGrp WHERE isDel='false' ORDER BY nombre ", null);

        if (cz.moveToFirst()) {
            do {
                String codGrp = cz.getString(0);

                Cursor cv = db.rawQuery("SELECT codTar FROM tTareasCab WHERE codGrp = ? AND isDel='false' ORDER BY posicion ", new String[]{codGrp});

                if (cv.moveToFirst()) {
                    int x = 0;
                    do {
                        String codTar = cv.getString(0);

                        x++;
                        db.execSQL("UPDATE tTareasCAb SET posGrp = ? WHERE codTar = ?", new Object[]{String.valueOf(x), codTar});
                    }
                    while (cv.moveToNext());
                }
                cv.close();
            }
            while (cz.moveToNext());
        }
        cz.close();


        // Dibujo en grupos
        db.execSQL("ALTER TABLE tDibujos ADD posGrp INTEGER");
        db.execSQL("UPDATE tDibujos SET posGrp = '0'");

        // Same numbering for drawings, driven by the drawing group table.
        Cursor ct = db.rawQuery("SELECT codGrp FROM tDibujosGrp WHERE isDel='false' ORDER BY nombre ", null);

        if (ct.moveToFirst()) {
            do {
                String codGrp = ct.getString(0);

                Cursor cu = db.rawQuery("SELECT codDib FROM tDibujos WHERE codGrp = ? AND isDel='false' ORDER BY posicion ", new String[]{codGrp});

                if (cu.moveToFirst()) {
                    int x = 0;
                    do {
                        String codDib = cu.getString(0);

                        x++;
                        db.execSQL("UPDATE tDibujos SET posGrp = ? WHERE codDib = ?", new Object[]{String.valueOf(x), codDib});
                    }
                    while (cu.moveToNext());
                }
                cu.close();
            }
            while (ct.moveToNext());
        }
        ct.close();

    }

    /**
     * Sets the new note type to 'T' on every existing note and gives every reminder an empty
     * remarks field.
     */
    private void addNewVersion04(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE tNotas ADD tipNota TEXT");
        db.execSQL("UPDATE tNotas SET tipNota = 'T'");

        db.execSQL("ALTER TABLE tAvisos ADD remarks TEXT");
        db.execSQL("UPDATE tAvisos SET remarks = ''");

    }

    /**
     * Creates the notification channel table. It then points every existing reminder at one fixed
     * melody name and URI, overwriting each reminder's previous choice.
     */
    private void addNewVersion05(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tNotifCanal (idCanal TEXT, nombre TEXT, isVibrAvi BOOLEAN, ledColor INTEGER, melodia TEXT, uriMelodia TEXT, timeStamp TEXT, isDel BOOLEAN)");
        db.execSQL("UPDATE tAvisos SET melodia = 'Reminders Default', uriMelodia = 'miagenda.reminders.default'");
    }

    /**
     * Passes telef1, telef2 and fax of every contact through AppUtils.filterPhoneNumber. When the
     * IsEncript preference is on, each value is first decrypted with decryptHex and afterwards
     * re-encrypted with encryptAes. Both calls use the KeyEncript value after it has been passed
     * through AppUtils.decodeText.
     */
    private void addNewVersion07(SQLiteDatabase db) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isEncript = sharedPref.getBoolean("IsEncript", false);
        String passEncript = sharedPref.getString("KeyEncript", "");
        passEncript = AppUtils.decodeText(passEncript);

        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = new Date();
        // One stamp for the whole step, so every rewritten contact gets the same timeStamp.
        String dateAct = (formatter.format(date));

        Cursor c;
        String codigo = "";
        String nom01 = "";
        String nom02 = "";
        String nom03 = "";

        c = db.rawQuery("SELECT codCon, telef1, telef2, fax FROM tContactos", null);

        if (c.moveToFirst()) {
            do {
                codigo = c.getString(0);
                nom01 = c.getString(1); // telef1
                nom02 = c.getString(2); // telef2
                nom03 = c.getString(3); // fax

                // A field that cannot be decrypted becomes an empty string, so it is filtered and
                // saved as empty.
                if (isEncript) {
                    try {
                        nom01 = CryptoUtil.decryptHex(passEncript, nom01);
                    } catch (Exception ex) {
                        nom01 = "";
                    }
                    try {
                        nom02 = CryptoUtil.decryptHex(passEncript, nom02);
                    } catch (Exception ex) {
                        nom02 = "";
                    }
                    try {
                        nom03 = CryptoUtil.decryptHex(passEncript, nom03);
                    } catch (Exception ex) {
                        nom03 = "";
                    }
                }

                Log.v("AGENDA: ------->", "------------------------> Ant: " + nom01);

                String txt;

                // Filtering runs on plain text, which is why it sits between decryption and
                // encryption.
                txt = AppUtils.filterPhoneNumber(nom01);

                nom01 = txt;

                txt = AppUtils.filterPhoneNumber(nom02);

                nom02 = txt;

                txt = AppUtils.filterPhoneNumber(nom03);

                nom03 = txt;

                Log.v("AGENDA: ------->", "------------------------> Des: " + nom01);
                Log.v("AGENDA: ------->", "------------------------>");

                // Each field is encrypted in its own try block, so a failure on one field does not
                // stop the other two.
                if (isEncript) {
                    try {
                        nom01 = CryptoUtil.encryptAes(passEncript, nom01);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        nom02 = CryptoUtil.encryptAes(passEncript, nom02);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        nom03 = CryptoUtil.encryptAes(passEncript, nom03);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Rewrites the three phone fields and the timeStamp by contact code. Soft-deleted
                // contacts are included, because the select has no isDel filter.
                db.execSQL("UPDATE tContactos SET telef1 = ?, telef2 = ?, fax = ?, timeStamp = ? WHERE codCon = ?",
                        new Object[]{nom01, nom02, nom03, dateAct, codigo});
            }
            while (c.moveToNext());
        }
        c.close();
    }

}
