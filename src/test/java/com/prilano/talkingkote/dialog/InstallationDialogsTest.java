/*
 * Checks that the install confirmation and error dialogs built by their factories route each
 * button and a cancel, as by back, to the right listener method. Each case builds and shows a
 * fresh dialog on a bare activity, and the calls are recorded in order.
 */
package com.prilano.talkingkote.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallationDialogsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity and call list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private final InstallationConfirmationFactory.ConfirmationListener confirmation =
            new InstallationConfirmationFactory.ConfirmationListener() {
                @Override public void onAgree(DialogInterface dialog) { calls.add("agree"); }
                @Override public void onDisagree(DialogInterface dialog) { calls.add("disagree"); }
                @Override public void onCancel(DialogInterface dialog) { calls.add("cancel"); }
            };

    @Test
    public void confirmationButtonsAndBackCallTheirListener() {
        // A new dialog is built and shown for each button.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            AlertDialog dialog = (AlertDialog) InstallationConfirmationFactory.getDialog(activity, confirmation);
            dialog.show();
            dialog.getButton(button).performClick();
        }
        AlertDialog dialog = (AlertDialog) InstallationConfirmationFactory.getDialog(activity, confirmation);
        dialog.show();
        // cancel() is what back does on a cancelable dialog; its listener runs from the main
        // looper, hence the idle below.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("agree", "disagree", "cancel"), calls);
    }

    @Test
    public void errorDialogCancelButtonAndBackCallOnCancel() {
        InstallationErrorFactory.InstallationErrorListener listener = dialog -> calls.add("cancel");
        AlertDialog dialog = (AlertDialog) InstallationErrorFactory.getDialog(activity, listener);
        dialog.show();
        // The error dialog's negative button and a cancel must both reach the same onCancel.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog = (AlertDialog) InstallationErrorFactory.getDialog(activity, listener);
        dialog.show();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "cancel"), calls);
    }
}
