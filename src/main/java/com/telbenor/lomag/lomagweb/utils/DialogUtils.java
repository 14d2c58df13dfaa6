/*
 * Builds the app's small modal dialogs on demand, keeping no state between calls. The three public
 * confirmation methods differ only in the string resource they pass to one private builder. The
 * picture viewer is separate: it decodes a file and shows it in a plain Dialog. Each call creates
 * and shows a new dialog, so it has to run on the main thread while the activity is alive.
 */
package com.telbenor.lomag.lomagweb.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.R;

/**
 * Confirmation dialogs shared by several screens: "yes" runs the given listener, "no" only closes.
 */
public class DialogUtils {

    public static void showDocumentDeletionConfirmation(FragmentActivity activity, DialogInterface.OnClickListener onYes) {
        showConfirmation(activity, R.string.document_deletion_confirmation, onYes);
    }

    public static void showDocumentStopEditingConfirmation(FragmentActivity activity, DialogInterface.OnClickListener onYes) {
        showConfirmation(activity, R.string.stop_editing_confirmation, onYes);
    }

    public static void showSave_Correction_InvoiceConfirmation(FragmentActivity activity, DialogInterface.OnClickListener onYes) {
        showConfirmation(activity, R.string.save_correction_invoice_confirmation, onYes);
    }

    /**
     * The caller's listener is attached unchanged to the positive button. The dialog is shown at
     * once and not returned, so no caller can dismiss it later except through its buttons.
     */
    private static void showConfirmation(FragmentActivity activity, int messageId, DialogInterface.OnClickListener onYes) {
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(R.string.yes, onYes)
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Shows the picture file at the path; a tap on it closes the dialog.
     */
    public static void showImageDialog(Context context, String path) {
        final Dialog dialog = new Dialog(context);
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // BitmapFactory.decodeFile returns null when the file is missing or is not a decodable
        // picture, and the dialog then shows an empty view. The picture is decoded at full size,
        // with no subsampling.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.show();
    }
}
