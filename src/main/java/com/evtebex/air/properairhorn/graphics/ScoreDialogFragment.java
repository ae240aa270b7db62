package com.evtebex.air.properairhorn.graphics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evtebex.air.properairhorn.HornActivity;
import com.evtebex.air.properairhorn.MiniGame;
import com.evtebex.air.properairhorn.R;

/**
 * DialogFragment that provides a summary of the player's score when the game ends.  Provides
 * options to restart the game or go back.
 */
public class ScoreDialogFragment extends DialogFragment {

    /**
     * Builds the dialog before it is displayed.
     * @param savedInstanceState Bundle containing persistent data of the most recent instance of this Activity if one existed.
     * @return Created MiniGameDialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // MiniGame.endGame sets this under BUNDLE_ARG_SCORE and is the only place the dialog is
        // created.
        int achieved = getArguments().getInt(MiniGame.BUNDLE_ARG_SCORE);
        builder.setTitle(R.string.game_over)
                .setMessage("Score: " + achieved)
                .setPositiveButton(R.string.play_again, (dialog, id) -> {
                    Activity currentActivity = getActivity();
                    if (currentActivity != null) {
                        // Starts a fresh MiniGame, since a finished instance never reschedules its
                        // tasks; the old one is finished.
                        Intent miniGameIntent = new Intent(currentActivity.getApplicationContext(), MiniGame.class);
                        startActivity(miniGameIntent);
                        currentActivity.finish();
                    }
                })
                .setNegativeButton(R.string.play_again_close, (dialog, id) -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Returns to the horn screen, which finished itself when the game was
                        // opened.
                        startActivity(new Intent(activity.getApplicationContext(), HornActivity.class));
                        getActivity().finish();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Will finish any hosting activity on dismissal of this dialog.
     * @param dialogInterface Interface for which the dialog is the class of.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Any dismissal, including back, finishes the hosting game, so a finished round cannot be
        // continued.
        Activity activity = getActivity();
        if (activity != null) {
            getActivity().finish();
        }
    }

}
