/*
 * Robolectric tests of start-up and login, with the database manager reset before each test. The
 * host opened with no stored password shows its ten-row drawer. ActivityLogin, given encoded
 * klaveApp, pregSeg and respSeg preferences, starts ActivityPrincipal only for the right password
 * or recovery answer. The last test checks that AppUtils.encodeText and decodeText round-trip.
 */
package com.lorridex.miagenda;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
    }

    @Test
    public void withoutPasswordTheHostOpensWithItsDrawerOfSections() {
        ActivityPrincipal host = AppTestSupport.startHost();
        ListView drawer = host.findViewById(R.id.LstDrawer);
        // Nine section names plus the Settings row that setupDrawer adds.
        assertEquals(10, drawer.getAdapter().getCount());
        TextView first = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.TxtTitulo);
        // The texts checked are the English resource strings.
        assertEquals("Diary", first.getText().toString());
        assertEquals("Settings", ((DiaryTextEntry) drawer.getAdapter().getItem(9)).getText());
    }

    @Test
    public void withPasswordOnlyTheRightOneOpensTheHost() {
        AppTestSupport.putPref("klaveApp", AppUtils.encodeText("secreto1"));
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // With a password stored, the login screen starts nothing by itself.
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.TxtClave)).setText("otra");
        tap(login.findViewById(R.id.FabOk));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password shows a toast and keeps the login screen open.
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.TxtClave)).setText("secreto1");
        tap(login.findViewById(R.id.FabOk));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityPrincipal.class.getName(), next.getComponent().getClassName());
        // The right password starts the host and finishes the login screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void theRecoveryAnswerOpensTheHostAndAWrongOneIsRefused() {
        AppTestSupport.putPref("klaveApp", AppUtils.encodeText("secreto1"));
        AppTestSupport.putPref("pregSeg", AppUtils.encodeText("Mi perro?"));
        AppTestSupport.putPref("respSeg", AppUtils.encodeText("Toby"));
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The stored question is shown decoded.
        assertEquals("Mi perro?", ((TextView) login.findViewById(R.id.TxtPregunta)).getText().toString());

        ((EditText) login.findViewById(R.id.TxtRespuesta)).setText("Rex");
        tap(login.findViewById(R.id.FabRespuesta));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.TxtRespuesta)).setText("Toby");
        tap(login.findViewById(R.id.FabRespuesta));
        // The right answer starts the host just as the password does.
        assertEquals(ActivityPrincipal.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutARecoveryQuestionNoneIsOffered() {
        AppTestSupport.putPref("klaveApp", AppUtils.encodeText("secreto1"));
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // Without a stored pregSeg the whole question area is hidden.
        assertEquals(android.view.View.GONE, login.findViewById(R.id.LayoutPregunta).getVisibility());
    }

    @Test
    public void storedSecretsDecodeToWhatWasEncoded() {
        // Round trip with symbols, non-ASCII letters and empty text.
        for (String text : new String[]{"abc XYZ-019_.,)", "ñandú €", ""}) {
            assertEquals(text, AppUtils.decodeText(AppUtils.encodeText(text)));
        }
        // Encoding changes the text, so the stored preference never holds the plain password.
        assertNotEquals("secreto", AppUtils.encodeText("secreto"));
    }
}
