/*
 * Shows a list of string choices in an alert dialog and reports the tapped index to the hosting
 * ModuleActivity as a native API callback. newInstance packs the title, message, choices and a
 * callback id into the fragment arguments. onCreateDialog rebuilds the whole dialog from those
 * arguments. onItemClick sends {"button": index} with that id and then dismisses. The host
 * activity must be a ModuleActivity, because onItemClick casts to it.
 */
package welbemex.kurogo.browser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog wrapper for choices
 */
public class ChoiceDialogFragment extends AppCompatDialogFragment implements AdapterView.OnItemClickListener {


    public static final String TAG = ChoiceDialogFragment.class.getSimpleName();

    public static ChoiceDialogFragment newInstance(final String title,
                                                   final String message,
                                                   final String[] choices,
                                                   final int statusCallback) {
        final ChoiceDialogFragment dialogFragment = new ChoiceDialogFragment();

        final Bundle args = new Bundle();
        // An empty or null title is left out of the bundle entirely. onCreateDialog tests for the
        // key, not the value, to decide whether the dialog gets a title.
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        args.putString("message", message);
        // The choices are stored with TAG as their key, and onCreateDialog reads them back with
        // the same key.
        args.putStringArray(TAG, choices);
        args.putInt("statusCallback", statusCallback);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the instance and its arguments
        // survive rotation.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, AppResources.StyleIds.AppTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        final Bundle args = getArguments();

        View v = LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutIds.fragment_simple_dialog,
                null, false);

        ListView choiceList = (ListView) v.findViewById(AppResources.Id.dlg_choices);
        // Choices appear in array order, so the position passed to onItemClick is the array index.
        // For example, tapping the second of ["Yes", "No"] gives 1.
        choiceList.setAdapter(new ChoiceAdapter(getContext(),
                android.R.layout.simple_selectable_list_item,
                args.getStringArray(TAG)));
        choiceList.setOnItemClickListener(this);

        final Dialog dialog;
        // Both branches build the same cancelable dialog with the list view; they differ only in
        // whether a title is set.
        if (args.containsKey("title")) {
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setCancelable(true)
                    .setView(v)
                    .create();
        } else {
            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(args.getString("message"))
                    .setCancelable(true)
                    .setView(v)
                    .create();
        }

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        JSONObject json = new JSONObject();
        try {
            // The payload is a single "button" field holding the zero-based position. If put
            // throws, neither the callback nor the dismissal happens.
            json.put("button",position);
            ((ModuleActivity) getActivity()).sendNativeApiCallback(getArguments().getInt("statusCallback"),json,null);

            // now, dismiss the dialog
            dismiss();
        } catch (JSONException e) {
            // no-op
        }

    }

    /**
     * A plain ArrayAdapter with no extra behaviour; each string is shown with the item layout
     * given by the caller.
     */
    class ChoiceAdapter extends ArrayAdapter<String> {

        public ChoiceAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

    }
}
