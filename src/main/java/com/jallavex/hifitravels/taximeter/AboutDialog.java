/*
 * Shows an untitled about dialog whose company-name text comes from the Configs.OTHERINFO entry
 * titled "company_name".
 */
package com.jallavex.hifitravels.taximeter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.jallavex.hifitravels.Configs;
import com.jallavex.hifitravels.R;

public class AboutDialog extends Dialog {
    private Context context;
    TextView txtCompanyName;
    public AboutDialog(Context context) {
        super(context);
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_about);
        txtCompanyName = (TextView)findViewById(R.id.txtCompanyName);

        // Scans every entry, so if several are titled "company_name" the last one wins; if none
        // matches, the text keeps its value from the layout.
        for(int i=0;i< Configs.OTHERINFO.size();i++)
        {

            if (Configs.OTHERINFO.get(i).getPage_title().equals("company_name"))
                txtCompanyName.setText(Configs.OTHERINFO.get(i).getPage_content());
        }

    }



}
