/*
 * Dialog fragment that asks the user to rate the app, built from a custom layout that has its own
 * two buttons. Rate opens the store page and records a "RATE" flag in the default shared
 * preferences. Both buttons then close the dialog and finish the host activity.
 */
package tallaro.flashalerts.call.sms.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tallaro.flashalerts.call.sms.R;

public class RateDialogFragment extends DialogFragment {
    private Button notNowButton;
    private Button rateButton;
    
    private SharedPreferences preferences;
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedState) {
        // Clears the window background so only the custom layout is drawn. getDialog() is non-null
        // here because a DialogFragment creates its dialog in onCreateDialog before it builds the
        // view.
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater(); 
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        View view = inflater.inflate(R.layout.dialog_rate, null);
        
        notNowButton = (Button) view.findViewById(R.id.btnNotNow);
        rateButton = (Button) view.findViewById(R.id.btnRate);
        
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appPackageName = getContext().getPackageName(); // getPackageName() from Context or Activity object
                // Tries the market: scheme first. If no installed app handles it, the
                // ActivityNotFoundException path sends the same package id to the store's web
                // address instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // The flag is written only on this path, so Not now leaves it unset.
                preferences.edit().putBoolean("RATE", true).apply();
                dismiss();
                // Finishing the host activity means each button ends the screen that showed the
                // dialog, not just the dialog.
                getActivity().finish();
            }
        });
        notNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                getActivity().finish();
            }
        });
        builder.setView(view);
        return builder.create(); // we want a dialog without buttons
    }
}
