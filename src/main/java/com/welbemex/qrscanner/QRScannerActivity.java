/*
 * Starts a barcode scan as soon as the screen is created and sends the scanned text to one of
 * several places. If the launching intent sets the webbridge.plugin.did_invoke flag, the text is
 * wrapped in JSON and returned to the caller as the activity result. Otherwise the phone vibrates
 * and the text is opened as a kgo link, handed to any app that can view its URI, or shown in a
 * dialog. The IntentIntegrator created in onCreate is kept in a field so dialog buttons can
 * rescan, and each rescan delivers a new result to onActivityResult.
 */
package com.welbemex.qrscanner;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import welbemex.kurogo.activity.MenuActivity;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.url.KgoUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScannerActivity extends MenuActivity {

	public static final String TAG = QRScannerActivity.class.getSimpleName();

	/**
	 * Created in onCreate and reused by the retry buttons, which call initiateScan() on this same instance.
	 */
	IntentIntegrator scanner;
	
	// bridging
	private boolean webBridgeInvoked;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing extras bundle is treated the same as an absent flag, so a plain launch acts on
		// the scan itself.
		Bundle params = getIntent().getExtras();
		if (params != null) {
			webBridgeInvoked = params.getBoolean("webbridge.plugin.did_invoke", false);
		} else {
			webBridgeInvoked = false;
		}
		
	    scanner = new IntentIntegrator(this);
	    scanner.setBarcodeImageEnabled(true);
	    scanner.setBeepEnabled(false);
	    scanner.setPrompt(getString(AppResources.Strings.help_text));
	    scanner.initiateScan();
	    // Placeholder result code. It is kept only if the activity finishes before
	    // onActivityResult replaces it with RESULT_OK, RESULT_CANCELED or 500.
	    setResult(999);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    final QRScannerActivity activity = this;
	    
	    // A null result and a result with null contents both reach the final else branch, which
	    // reports a cancel.
	    IntentResult result =
	    		IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (result != null && result.getContents() != null) {
		    String scannedContent = result.getContents();
		    
		    if (webBridgeInvoked) {
		    	Intent data = new Intent();
		    	try {
		    		// Scanning the text hello yields {"data":"hello"}, which is stored as a String
		    		// under webbridge.plugin.result_data.
		    		JSONObject jsonOut = new JSONObject();
		    		jsonOut.put("data", scannedContent);
		    		
		    		data.putExtra("webbridge.plugin.result_data", jsonOut.toString());
		    		setResult(Activity.RESULT_OK, data);
		    		
		    	} catch (JSONException e) {
		    		// On failure the code is 500 and the Intent carries no extra, so the caller
		    		// can tell it apart from RESULT_OK.
		    		setResult(500, data);
		    	}
		    	
		    	finish();
		    	
		    } else {
		    	// Set before the branches, so the caller sees RESULT_OK however the content is
		    	// handled afterwards.
		    	setResult(Activity.RESULT_OK);
		    	
		    	Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		    	vibrator.vibrate(500);
		    	
		    	Uri scannedURI = Uri.parse(scannedContent);
		    	
		    	if(scannedURI.getScheme() != null) {
		    		// kgo URIs are handed back for the app to open, which finishes this screen.
		    		if(scannedURI.getScheme().equals("kgo")) {
		    			ActivityPlugin.menuClick(QRScannerActivity.this, KgoUrl.create(scannedContent));
		    		}
		    		else {
		    			try{
		    	            Intent openScannedIntent = new Intent(Intent.ACTION_VIEW);
		    	            openScannedIntent.setData(scannedURI);
		    	            startActivity(openScannedIntent);
		    	            finish();
		    	        }
		    	        catch(ActivityNotFoundException e) {
		    	        	Log.e(TAG, "error in scanned code");
		    	        	
		    	        	AlertDialog errorDialog = Dialogs.createBuilder(this,
		    	        			getString(AppResources.Strings.generic_error_page_title),
		    	        			scannedContent).create();
		    	        	
		    	        	errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
		    	        			getString(android.R.string.cancel),
		    	        			new DialogInterface.OnClickListener() {
		    	                        @Override
		    	                        public void onClick(DialogInterface dialog, int id) {
		    	                            dialog.dismiss();
		    	                            activity.finish();
		    	                        }
		    	                    });
		    	            
		    	            // Retry reuses the scanner field, and its result comes back through
		    	            // this same method. The earlier RESULT_OK stays in place.
		    	            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE,
		    	            		getString(AppResources.Strings.common_retry),
		    	            		new DialogInterface.OnClickListener() {
		    	                       @Override
		    	                       public void onClick(DialogInterface dialog, int id) {
		    	                           dialog.dismiss();
		    	                           scanner.initiateScan();
		    	                       }
		    	                    });
		    	            errorDialog.show();
		    	        }
		    		}	
		    	}
				else {
					// Content with no scheme is shown under the action bar title. Dismissing the
					// alert starts a new scan instead of closing the screen.
					Dialogs.showAlertWithListener(this, getSupportActionBar().getTitle().toString(), scannedContent, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.dismiss();
                               scanner.initiateScan();
                           }
                        });
				}
		    }
	    }
	    else {
	    	Log.e(TAG, "ERROR, no intent result");
	    	Toast.makeText(this, getString(android.R.string.cancel), Toast.LENGTH_SHORT).show();
	    	// Replaces the 999 set in onCreate, so a scan that returns no contents reports a
	    	// cancel to the caller.
	    	setResult(Activity.RESULT_CANCELED);
	    	finish();
	    }
	}
}
