package at.lanrotia.mobsig.library.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import at.lanrotia.mobsig.library.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test mode stand-in for the QR code camera: a dialog in which the QR code content is typed or
 * pasted.
 */
public final class TestModePrompt {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestModePrompt.class);

    private TestModePrompt() {
    }

    /**
     * Shows the dialog. OK with a non-blank text calls onTestModeQRSucceeded with the trimmed
     * text; OK with a blank text, Cancel and Back call onTestModeQRError. Exactly one of the two
     * is called per dialog.
     *
     * @param context  an activity context
     * @param callback receives the entered content, normally the calling fragment
     */
    public static void showQRCodeInput(Context context, final TestModeQRInputCallback callback) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(false);
        input.setMinLines(3);

        final boolean[] answered = {false};

        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeUtil.getDialogResId(context));
        builder.setTitle(R.string.test_mode_qr_title);
        builder.setMessage(R.string.test_mode_qr_message);
        builder.setView(input);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    LOGGER.debug("test mode QR input: empty");
                    callback.onTestModeQRError();
                } else {
                    LOGGER.debug("test mode QR input: " + text);
                    callback.onTestModeQRSucceeded(text);
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                callback.onTestModeQRError();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                callback.onTestModeQRError();
            }
        });
        builder.show();
    }
}
