/*
 * A settings screen that pairs a PreferenceFragment for stored preferences, such as the currency
 * symbol, with a radio group that picks automatic or manual waiting. onCreate reads the allowed
 * waiting method, the last chosen one and the current tariff from PrefUtils. It then enables the
 * allowed radio buttons and checks one, and only after that listens for changes, which it saves as
 * "A" or "M". The fragment's currency list either stores the chosen entry's label directly or, for
 * its last entry, opens a dialog for a custom symbol.
 */
package com.jallavex.hifitravels.taximeter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.taximeter.models.TarriffModel;
import com.jallavex.hifitravels.taximeter.utils.PrefUtils;

public class SettingActivity extends AppCompatActivity {

    RadioButton radioAuto, radioManualWaiting;
    RadioGroup radioWaitingMethod;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        radioWaitingMethod = (RadioGroup) findViewById(R.id.radioWaitingMethod);
        radioAuto = (RadioButton) findViewById(R.id.radioAuto);
        radioManualWaiting = (RadioButton) findViewById(R.id.radioManualWaiting);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The preferences go into settingContainer, and the radio group stays in the activity
        // layout. A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.settingContainer, new SettingsFragment()).commit();
        }

        // The selected value is the user's last choice and the setting value is what is allowed:
        // "2" allows both, while "M" or "A" allows only one.
        String radioSelectMethod = PrefUtils.getSelectedWaitingMethod(this);
        String radioSettingMethod = PrefUtils.getSettingWaitingMethod(this);

        TarriffModel tarriffModel = PrefUtils.getCurrentTarriff(this);

        // A null or empty setting skips this whole block, including the tariff override, and
        // leaves the buttons as the layout defines them.
        if (radioSettingMethod != null && !radioSettingMethod.equals("")) {
            // When both are allowed the saved choice picks the button, and anything other than
            // "A", null included, means manual.
            if (radioSettingMethod.equals("2")) {
                radioAuto.setEnabled(true);
                radioManualWaiting.setEnabled(true);

                if (radioSelectMethod != null && radioSelectMethod.equalsIgnoreCase("A")) {
                    radioWaitingMethod.check(R.id.radioAuto);
                }else {
                    radioWaitingMethod.check(R.id.radioManualWaiting);
                }
            } else if (radioSettingMethod.equalsIgnoreCase("M")) {
                radioAuto.setEnabled(false);
                radioManualWaiting.setEnabled(true);

                radioWaitingMethod.check(R.id.radioManualWaiting);
            } else if (radioSettingMethod.equalsIgnoreCase("A")) {
                radioAuto.setEnabled(true);
                radioManualWaiting.setEnabled(false);

                radioWaitingMethod.check(R.id.radioAuto);
            }

            // A current tariff with waiting mode "M" overrides the setting and forces manual, even
            // when the setting is "2" and the user had chosen auto.
            if (tarriffModel != null && tarriffModel.getWaiting_mode() != null &&
                    !tarriffModel.getWaiting_mode().equals("") &&
                    tarriffModel.getWaiting_mode().equalsIgnoreCase("M")) {
                radioAuto.setEnabled(false);
                radioManualWaiting.setEnabled(true);
                radioWaitingMethod.check(R.id.radioManualWaiting);
            }
        }

        // Attached after the initial check calls, so restoring the state above writes nothing back
        // to preferences; only later changes are saved.
        radioWaitingMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioAuto) {
                    PrefUtils.selectedWatingMethod("A", SettingActivity.this);
                } else {
                    PrefUtils.selectedWatingMethod("M", SettingActivity.this);
                }
            }
        });
    }


    /**
     * Static nested class, so the framework can recreate the fragment from its class name after a
     * restart.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            // The CURRENCY_SYSTEM key must exist in R.xml.preferences and be a ListPreference,
            // because it is cast to one on click.
            Preference dialogPreference = getPreferenceScreen().findPreference("CURRENCY_SYSTEM");
            dialogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Preference list item clicked
                    final ListPreference listPreference = (ListPreference) preference;

                    // Set on change listener for list Preference
                    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Get the selected list Preference value
                            String valutext = newValue.toString();
                            int index = listPreference.findIndexOfValue(valutext);

                            // The last entry stands for a custom currency symbol
                            CharSequence[] entries = listPreference.getEntries();
                            // With four entries, index 3 opens the custom dialog, while index 1
                            // stores the display text of entries[1], not its value.
                            if (index == entries.length - 1) {
                                changeCustomCurrencyDialog();
                            } else {
                                PrefUtils.setCurrencySymbol(entries[index].toString(), getActivity());
                            }
                            // Returning true lets the ListPreference save the selected value too,
                            // even when the custom dialog is opened.
                            return true;
                        }
                    });
                    return true;
                }
            });
        }

        /**
         * Asks for a free-text currency symbol and stores it on Ok.
         */
        void changeCustomCurrencyDialog() {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            // Setting Dialog Title
            alertDialog.setTitle("Add Custom currency");
            // Not cancelable, so it closes only through Ok or Cancel.
            alertDialog.setCancelable(false);

            // Setting Edit View
            final EditText input = new EditText(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            input.setHint("Enter currency symbol");
            alertDialog.setView(input);
            // On pressing Ok button
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String val = input.getText().toString().trim();
                    // The trimmed text is stored as typed; blank input is not rejected.
                    PrefUtils.setCurrencySymbol(val, getActivity());
                }
            });

            // Cancel keeps the earlier symbol, though the list has already saved its last entry as
            // the selected value.
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Showing Alert Message
            alertDialog.show();
        }
    }

}
