package com.lannotix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as Android starts it, does the JavaScript's part (updateApp(0)) and prints
 * what the app shows. Not a test: it asserts nothing. Run it as the README says, with the JVM's proxy
 * setting pointing the update check at stubs/UpdateServer.java.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppDriver.checkForUpdate(AppDriver.startActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("No update was offered.");
            return;
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println("Message: " + shadowOf(dialog).getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button.isShown()) {
                System.out.println("Button: " + button.getText());
            }
        }
    }
}
