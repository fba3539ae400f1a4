package com.obmeNex;

/**
 * First-run account screen, opened by the panel on its very first start: the settings form and
 * rules of SetActivity. It finishes after saving, and the panel's onResume then loads the account.
 */
public class RegistrationActivity extends SetActivity {
}
