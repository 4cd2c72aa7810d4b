/*
 * Opens the platform contacts editor, prefilled from the web-bridge query, so the user can add a
 * person or edit an existing one. execute builds an ACTION_INSERT_OR_EDIT intent, lets
 * fillContactExtras copy the name, email, phone and job title into it, and starts it with request
 * code 8. When the editor returns OK, onActivityResult sends {"added": true} to the page's status
 * callback.
 */
package welbemex.kurogo.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactBridge extends WebBridgeHandler {
    public static final String TAG = ContactBridge.class.getSimpleName();

    protected ContactBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
    }

    @Override
    public void onActivityResult(int resultCode, Intent res) {
        Log.d(TAG, "return from activity");
        // Only RESULT_OK produces a callback. A cancelled or failed edit sends nothing, so the
        // page hears nothing in that case.
        if(resultCode == Activity.RESULT_OK && activityRef.get() != null){
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("added", true);
                activityRef.get().sendNativeApiCallback(statusCallback, jobj, null);
            } catch (JSONException e) {}   
        }
        
    }
    
    //fill in extras for contact fields
    private void fillContactExtras(Intent intent) {
        // A full "name" parameter wins over its parts. Otherwise firstname and lastname are joined
        // with one space ("first" and "last" give "first last"), or whichever one is present is
        // used alone. When neither is present, NAME is still put, with a null value.
        Log.d(TAG, "set contact detail parameters");
        if(getParam("name") != null){
            intent.putExtra(ContactsContract.Intents.Insert.NAME, getParam("name"));
        } else {
            String firstName = getParam("firstname");
            String lastName = getParam("lastname");
                
            if (firstName != null) {
                if (lastName != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);
                } else {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName);
                }
            } else {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, lastName);
            }
        }
            
        // Each remaining field is added only when its parameter is present; absent fields are left
        // for the user to fill in.
        if(getParam("email") != null){
            Log.d(TAG, "set contact email");
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, getParam("email"));
        }
        if(getParam("phone") != null){
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, getParam("phone"));
        }
        if(getParam("title") != null){
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, getParam("title"));
        } 
    }
    
    @Override
    public void execute() {        
        ModuleActivity activity = activityRef.get();
        if(activity == null){
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
            
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        // Combined with ACTION_INSERT_OR_EDIT, the contact item type lets the user either create a
        // new contact or pick an existing one to merge these fields into.
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                
        fillContactExtras(intent);
            
        // This extra asks the contacts editor to close once the save completes, so control and the
        // result come back to this activity.
        intent.putExtra("finishActivityOnSaveCompleted", true);

        activity.startHandlerActivity(intent, this, 8);
        Log.d(TAG, "show contact chooser");
    }    
}
