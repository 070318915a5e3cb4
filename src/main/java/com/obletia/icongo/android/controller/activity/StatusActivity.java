/*
 * Abstract base activity that gives subclasses a light, title-less theme and the
 * CairconApplication handle APP. It also defines an abstract processData callback for results
 * keyed by request code, and a loading dialog that is shown and removed by id.
 */
package com.obletia.icongo.android.controller.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

public abstract class StatusActivity extends Activity  {
    
    protected CairconApplication APP = null;
    
    public final int WAIT_LOADING_DIALOG = 1;
    
    private int req_cmd;
    private Object obj_param;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
	    // The theme and APP are set before super.onCreate, so subclasses can use APP as soon as
	    // their own onCreate continues.
	    super.setTheme(android.R.style.Theme_Light_NoTitleBar);
	    APP = (CairconApplication) this.getApplication();
	    
		super.onCreate(savedInstanceState);

	}
	
	public abstract void processData(int cmdReq, Object obj);

	@Override
	protected Dialog onCreateDialog(int dialogId) {
	    Dialog dialog;
	    
	    switch ( dialogId ) {
	        case WAIT_LOADING_DIALOG:
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            
	            Resources res = getResources();
	            // If the message string is missing, the later settings are skipped, but the
	            // spinner dialog is still returned.
	            try {
	                progressDialog.setMessage(res.getString(R.string.please_wait_loading_data));
	                progressDialog.setCanceledOnTouchOutside(false);
	                progressDialog.setIndeterminate(false);
	                // Back can dismiss the dialog, while a touch outside it cannot.
	                progressDialog.setCancelable(true);
	            }
	            catch ( Resources.NotFoundException ex ) {
	                
	            }
	            
	            break;
	        default:
	            dialog = super.onCreateDialog(dialogId);
	            break;
	    }
	    
        return dialog;
	}

	
    
    public void showDialogById(int dialogId) {
        
        // Skips showing while the activity is finishing.
        if (!isFinishing()) {
            showDialog(dialogId);
        }
        
    }
    
    public void dismissDialogById(int dialogId) {
        
        try {
            // removeDialog discards the managed dialog, so the next show builds a fresh one
            // through onCreateDialog.
            removeDialog(dialogId);
        }
        catch ( IllegalArgumentException ex ) {
            //对话框已在别处被移除时会抛出此异常，忽略
        }
        
    }
	
}
