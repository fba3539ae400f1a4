/*
 * Robolectric tests of the settings screen, which the panel opens for a result from its state dot.
 * Saving checks required fields, stores them in shared preferences and returns FILLED, so the
 * panel reloads its static account fields when it receives the result. Leaving without saving
 * returns SET.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sipCall.ehomeSip.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetActivityTest extends AppHost {
    /**
     * Sets the text directly, without key events, so any text-change listeners see the whole value
     * at once.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theStateDotOpensTheSettingsWhichStoreTheAccountForThePanelToReload() {
        storeAccount("127.0.0.1:1");
        LinphoneMiniActivity panel = startPanel();
        click(panel, R.id.stateDot);
        Intent open = shadowOf(panel).getNextStartedActivityForResult().intent;
        SetActivity settings = Robolectric.buildActivity(SetActivity.class, open).setup().get();
        // The form opens filled from the stored account, with user 1001.
        assertEquals("1001", ((EditText) settings.findViewById(R.id.userEdit)).getText().toString());

        type(settings, R.id.userEdit, "2002");
        type(settings, R.id.domainEdit, "pbx.test");
        type(settings, R.id.pwdEdit, "pw2");
        type(settings, R.id.urlEdit, "127.0.0.1:2");
        type(settings, R.id.readerEdit, "7");
        // The number field is left empty, which does not block saving.
        type(settings, R.id.numEdit, "");
        click(settings, R.id.saveBtn);
        assertTrue(settings.isFinishing());
        Intent result = shadowOf(settings).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("FILLED", result.getStringExtra("CODE"));
        assertEquals("pbx.test", prefs().getString("DOMAIN", ""));
        assertEquals("7", prefs().getString("READERID", ""));

        // The result is handed back to the panel by hand; only then are acnt, domainIP and
        // ReaderID reloaded from it.
        shadowOf(panel).receiveResult(open, Activity.RESULT_OK, result);
        idle();
        assertEquals("2002", LinphoneMiniActivity.acnt);
        assertEquals("pbx.test", LinphoneMiniActivity.domainIP);
        assertEquals("7", LinphoneMiniActivity.ReaderID);
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedAndNothingIsStored() {
        storeAccount("127.0.0.1:1");
        SetActivity settings = Robolectric.buildActivity(SetActivity.class).setup().get();
        type(settings, R.id.userEdit, "2002");
        // A domain of one space counts as empty, so saving is refused with a toast.
        type(settings, R.id.domainEdit, " ");
        click(settings, R.id.saveBtn);
        assertFalse(settings.isFinishing());
        assertTrue(ShadowToast.showedToast("請輸入SIP伺服器"));
        // The stored user is still 1001, so a refused save writes no field, not even the user
        // typed first.
        assertEquals("1001", prefs().getString("USER", ""));
    }

    @Test
    public void leavingWithoutSavingReturnsSet() {
        SetActivity settings = Robolectric.buildActivity(SetActivity.class).setup().get();
        // Cancel finishes the screen with CODE "SET" rather than "FILLED".
        click(settings, R.id.cancelBtn);
        assertTrue(settings.isFinishing());
        assertEquals("SET", shadowOf(settings).getResultIntent().getStringExtra("CODE"));
    }
}
