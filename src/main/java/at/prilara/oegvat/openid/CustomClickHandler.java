package at.prilara.oegvat.openid;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Customized text-view clickable handler
 */

public class CustomClickHandler {

    /**
     * Make the Text within a TextView Clickable
     *
     * @param tv           the TextView
     * @param clickableStr substring that should be clickable
     * @param clickAction  listener to be called when clickableStr is clicked
     */
    public static void makeTextClickable(TextView tv, String clickableStr, CustomClickableSpan.OnClickListener clickAction) {

        CharSequence originalText = tv.getText();
        // Only the first occurrence of clickableStr becomes clickable.
        int spanStart = originalText.toString().indexOf(clickableStr);
        int spanEnd = spanStart + clickableStr.length();
        // Substring not found: the text and movement method are left unchanged.
        if (spanStart == -1) return;
        CustomClickableSpan span = new CustomClickableSpan(clickAction);

        // Spannable text is changed in place; otherwise a spanned copy is set back on the view.
        if (originalText instanceof Spannable) {
            ((Spannable) originalText).setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            SpannableString s = SpannableString.valueOf(originalText);
            s.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(s);
        }

        MovementMethod m = tv.getMovementMethod();
        // ClickableSpans receive no clicks unless the TextView uses a LinkMovementMethod.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Inner class that encapsulates all the functionality needed for a ClickableSpan
     * Also allows a listener to be passed which will be executed any time the underlying span
     * is clicked.
     */
    public static class CustomClickableSpan extends ClickableSpan {

        // holds the OnClickListener to be called when the spannable object is clicked
        private final OnClickListener mListener;

        public CustomClickableSpan(OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            // A span built with a null listener ignores clicks.
            if (mListener != null) mListener.onClick();
        }

        public interface OnClickListener {
            void onClick();
        }
    }
}
