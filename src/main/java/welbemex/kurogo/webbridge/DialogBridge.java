/*
 * Shows a native alert or action dialog described by the query and reports which button was
 * pressed to the page's status callback. With two or more choices and a message, it hands all the
 * buttons, with cancel last, to a ChoiceDialogFragment, which reports the choice itself. Otherwise
 * it builds an AlertDialog with cancel as the negative button, an optional destructive button as
 * the positive one, and the other titles as a single button or as a tappable list. Every button
 * listener sends one JSON object and then dismisses the dialog.
 */
package welbemex.kurogo.webbridge;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.browser.ChoiceDialogFragment;
import welbemex.kurogo.dialog.Dialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogBridge extends WebBridgeHandler {

    public static final String TAG = DialogBridge.class.getSimpleName();

    protected DialogBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
    }

    @Override
    public void execute() {
        final ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // The factory only builds this handler for these two paths; any other path is logged and
        // ignored, with no callback.
        if (!(path.equals("/alert") || path.equals("/action"))) {
            Log.e(TAG, "bad parameters for dialog webbridge: " + path.toString());            
            return;
        }
        
        String cancelButtonTitle;
        // A missing or empty cancelButtonTitle falls back to the platform's localized "Cancel".
        if(TextUtils.isEmpty(getParam("cancelButtonTitle"))){
            cancelButtonTitle = activity.getString(android.R.string.cancel);
        } else {
            cancelButtonTitle = getParam("cancelButtonTitle");
        }
        
        String title = getParam("title");
        
        String message = getParam("message");
        
        String[] otherButtons = getOtherButtons();
        // -1 means no other buttons. An input of "," splits into an empty array, so it also gives
        // -1.
        int listSize = (otherButtons != null && otherButtons.length > 0) ? 
            otherButtons.length : -1;
        
        // "Yes,No" with a message leads to the fragment with ["Yes", "No", "Cancel"]. Without a
        // message, several titles fall through to the list form further down.
        if (listSize > 1 && !TextUtils.isEmpty(message)){
            //create string array for button names
            String[] buttons = new String[otherButtons.length + 1];
            
            for(int i=0; i < otherButtons.length; i++){
                buttons[i] = otherButtons[i];
            }
            
            //string for cancel button
            buttons[buttons.length - 1] = cancelButtonTitle;
        
            ChoiceDialogFragment cDialog = ChoiceDialogFragment.newInstance(title, 
                message, buttons, statusCallback);
        
            cDialog.show(activity.getSupportFragmentManager(), ChoiceDialogFragment.TAG);
            
            return;
        }
        
        AlertDialog.Builder alertbuilder = Dialogs.createBuilder(activity, title, message);
        
        // The cancel button reports its own title, e.g. {"button": "Cancel"}, not an index.
        alertbuilder.setNegativeButton(cancelButtonTitle, 
            buttonListener(activity, "button", cancelButtonTitle));
        
        boolean hasdestructive = false;        
        if(!TextUtils.isEmpty(getParam("destructiveButtonTitle"))){
            //create destructive button
            alertbuilder.setPositiveButton(getParam("destructiveButtonTitle"), 
                buttonListener(activity, "button", "destructive"));
            
            hasdestructive = true;
        }
        
        //this is a list of values
        if(listSize > 1){
            // This is only reached when there is no message. List items report their zero-based
            // position as a number, e.g. tapping "No" in "Yes,No" sends {"button": 1}.
            Log.d(TAG, "setting list of items");
            alertbuilder.setItems(otherButtons, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    JSONObject jobj = new JSONObject();
                    try {
                        jobj.put("button", which);
                        activity.sendNativeApiCallback(statusCallback, jobj, null);
                        dialog.dismiss();
                    } catch (JSONException e) {}
                }
                
            });
        } else if(listSize == 1){
            // If the positive slot already holds the destructive button, a lone extra button moves
            // to the neutral slot. Either way it reports the string "0".
            if(!hasdestructive) {
                alertbuilder.setPositiveButton(otherButtons[0], buttonListener(activity, "button", "0"));
            } else {
                Log.d(TAG, "setting neutral button");
                alertbuilder.setNeutralButton(otherButtons[0], buttonListener(activity, "button", "0"));
            }
        }
        AlertDialog alertdialog = alertbuilder.create();
        alertdialog.show();

    }
    
    /**
     * Returns a listener that sends {key: value} to the status callback and dismisses the dialog.
     * If building the JSON fails, nothing is sent and the dialog stays open.
     */
    DialogInterface.OnClickListener buttonListener(final ModuleActivity activity, final String key, final String value) {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                try{
                    JSONObject jobj = new JSONObject();
                    jobj.put(key, value);
                    activity.sendNativeApiCallback(statusCallback, jobj, null);
                    di.dismiss();
                } catch(JSONException e){
                    
                }
            }

        };
    }
    
    /**
     * Splits on commas without trimming, so "Yes, No" gives "Yes" and " No". It returns null when
     * the parameter is missing or empty.
     */
    String[] getOtherButtons(){
        String otherstr = getParam("otherButtonTitles");
        if(!TextUtils.isEmpty(otherstr)){
            return otherstr.split(",");
        }
        
        return null;
    }

}
