/*
 * Builds a two-button alert dialog for one placement. newInstance stores the name in the fragment
 * arguments, onCreate reads it back, and onCreateDialog shows it in the message with an In App
 * Purchase button and a Dismiss button. The button handlers here only log; they are protected so
 * that subclasses can act on the choice.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgPlacementsDebugDialogFragment extends DialogFragment
{
    public static final String TAG = "bfgPlacementsDebug";

    /**
     * Filled from the arguments in onCreate, before onCreateDialog builds the message.
     */
    protected String mPlacementName;

    // Bundle argument keys
    protected static final String FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME = "FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME";

    // Creates the dialog fragment for the given placement name.
    public static bfgPlacementsDebugDialogFragment newInstance(String placementName)
    {
        // The name goes through arguments rather than a field, so Android restores it when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME, placementName);
        bfgPlacementsDebugDialogFragment fragment = new bfgPlacementsDebugDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected void handlePositiveButton()
    {
        bfgLog.i(TAG, "Positive button tapped.");
    }

    protected void handleNegativeButton()
    {
        bfgLog.i(TAG, "Negative button tapped.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needs creation through newInstance; without arguments getArguments returns null and this
        // line throws.
        this.mPlacementName = getArguments().getString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Choose action for placement " + this.mPlacementName);
        builder.setPositiveButton(
            "In App Purchase",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The anonymous listeners call overridable methods, so a subclass changes the
                    // behaviour without rebuilding the dialog.
                    handlePositiveButton();
            }
        });
        builder.setNegativeButton(
            "Dismiss",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    handleNegativeButton();
                }
        });
        return builder.create();
    }
}
