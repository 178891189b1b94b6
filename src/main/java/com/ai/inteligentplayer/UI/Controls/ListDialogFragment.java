/*
 * Shows a titled list of strings in a support AlertDialog and passes the chosen string, with the
 * context given at show time, to an ActionCallback. ShowListDialog must run first: it stores the
 * title, items, callback and context in fields, and the framework reads them later when it calls
 * onCreateDialog.
 */
package com.ai.inteligentplayer.UI.Controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.ai.inteligentplayer.View.ActionCallback;

import java.util.ArrayList;

/**
 * A dialog listing strings; picking one hands it to the callback and closes the dialog.
 */
public class ListDialogFragment extends DialogFragment
{
    /**
     * Filled by ShowListDialog before show, and read only once the framework builds the dialog.
     */
    private Context context = null;
    private String title = "";
    private ArrayList<String> items = new ArrayList<>();
    private ActionCallback callback = null;

    /**
     * Shows the dialog on the activity that context belongs to.
     */
    public void ShowListDialog(Context context, String title, ArrayList<String> items, ActionCallback callback)
    {
        this.context = context;
        this.title = title;
        this.items = items;
        this.callback = callback;
        // The title doubles as the fragment tag, and the cast means context must be a
        // FragmentActivity or this throws ClassCastException.
        show(((FragmentActivity) context).getSupportFragmentManager(), title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which is the tapped row's index in the array built from items, so it
                        // indexes items directly.
                        callback.CallBack(items.get(which), context);
                    }
                })
                .create();
    }
}
