/*
 * Shows the complaint search screen with its title set. Both processData and the search button do
 * nothing with data: the button just closes the screen.
 */
package com.obletia.icongo.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SearchComplaintRecordActivity extends BaseActivity {

    @Override
    public void processData(int cmdReq, Object obj) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_complaint_record);

        TextView textView= (TextView) findViewById(R.id.tv_title_name);
        textView.setText(R.string.title_search_complaint);
    }

    /**
     * Closes the activity without searching or sending anything.
     */
    public void onSearchClick(View view)
    {
        finish();
    }
}
