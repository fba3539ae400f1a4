/*
 * The form is built from three parallel arrays indexed alike: preference key, prompt name and view
 * id. On create, the fields are filled from PREF_DATA and the result is set to "SET" at once. Save
 * overwrites that result with "FILLED" only after every required field passes.
 */
package com.obmeNex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sipCall.ehomeSip.R;

/**
 * Account settings: SIP number, SIP server "host[:port]", password, cloud server "host:port",
 * reader id and management number, kept in PREF_DATA. Save returns CODE "FILLED"; any other way
 * out returns CODE "SET". The first five are required, as the screens' loaders require them.
 */
public class SetActivity extends AppCompatActivity {
    /**
     * The order of the keys matters. The first REQUIRED keys are the mandatory ones, so READERID
     * and NUM must stay after the required keys.
     */
    private static final String[] KEYS = {"USER", "DOMAIN", "PWD", "URL", "READERID", "NUM"};
    private static final String[] NAMES = {"SIP帳號", "SIP伺服器", "SIP密碼", "雲端伺服器", "讀卡機編號", "管理室號碼"};
    private static final int[] IDS = {R.id.userEdit, R.id.domainEdit, R.id.pwdEdit, R.id.urlEdit, R.id.readerEdit, R.id.numEdit};
    private static final int REQUIRED = 5;
    private final EditText[] fields = new EditText[KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set);
        // Opening the settings cancels the panel's pending sleep runnable and drops its handler,
        // so the runnable cannot fire while the form is open.
        if (LinphoneMiniActivity.sleep_handler != null) {
            LinphoneMiniActivity.sleep_handler.removeCallbacks(LinphoneMiniActivity.sleep_runnable);
            LinphoneMiniActivity.sleep_handler = null;
        }
        SharedPreferences settings = getSharedPreferences("PREF_DATA", 0);
        for (int i = 0; i < KEYS.length; i++) {
            fields[i] = (EditText) findViewById(IDS[i]);
            fields[i].setText(settings.getString(KEYS[i], ""));
        }
        setResult("SET");
        findViewById(R.id.saveBtn).setOnClickListener(v -> save());
        findViewById(R.id.cancelBtn).setOnClickListener(v -> finish());
    }

    private void save() {
        // Checking stops at the first empty required field and prompts for that field alone.
        // Because the text is trimmed, a DOMAIN of only spaces counts as empty and prompts for
        // NAMES[1].
        for (int i = 0; i < REQUIRED; i++) {
            if (fields[i].getText().toString().trim().equals("")) {
                Toast.makeText(this, "請輸入" + NAMES[i], Toast.LENGTH_LONG).show();
                return;
            }
        }
        SharedPreferences.Editor editor = getSharedPreferences("PREF_DATA", 0).edit();
        // All six values are stored trimmed. NUM is never checked, so it may be stored empty.
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(KEYS[i], fields[i].getText().toString().trim());
        }
        // commit writes synchronously, so a screen that reads the account after this one finishes
        // sees the new values.
        editor.commit();
        setResult("FILLED");
        finish();
    }

    private void setResult(String code) {
        Intent data = new Intent();
        data.putExtra("CODE", code);
        setResult(RESULT_OK, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are re-applied on every focus change, so the bars stay hidden after the window
        // regains focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
