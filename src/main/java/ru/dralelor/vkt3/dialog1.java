package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Plain one-button hint for the task screen: perform the task on the page, then press the check
 * button.
 */
public class dialog1 extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.attention))
                .setMessage(getResources().getString(R.string.dialog1_message))
                .setPositiveButton(getResources().getString(R.string.task_performing_ok), null);
        return builder.create();
    }
}
