/*
 * Builds a dialog from one layout and fills it through setters. The text setters hide their view
 * when given nothing, while setImage and the button setters make their view visible. show()
 * resizes the window afterwards when a width ratio was set. Callers set content and buttons first,
 * then call show().
 */
package dialog;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbetro.saferi.R;

/**
 * The app's dialog: a title, an optional image, a message and up to three buttons. A button calls
 * its listener and leaves closing to it, as every caller dismisses the dialog itself.
 */
public class CustomDialog extends android.app.Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final ImageView imageView;
    private Object tag = null;
    private float widthRatio = 0f;

    /**
     * The layout must be set before the lookups below, because findViewById searches the content
     * view; the three views are fetched once and kept.
     */
    public CustomDialog(Context context) {
        super(context, R.style.NewDialog);
        setContentView(R.layout.custom_dialog);
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message);
        imageView = (ImageView) findViewById(R.id.dialog_image);
    }

    /**
     * Replaces the window title: super is never called, so the text goes only into the layout's
     * title view.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Once set, the image stays visible; nothing here hides it again.
     */
    public void setImage(int drawableRes) {
        imageView.setImageResource(drawableRes);
        imageView.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        showButton(R.id.dialog_btn_positive, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        showButton(R.id.dialog_btn_negative, text, listener);
    }

    public void setNeutralButton(String text, View.OnClickListener listener) {
        showButton(R.id.dialog_btn_neutral, text, listener);
    }

    /**
     * The listener is set as given, so a null listener leaves the button visible with no click
     * handler.
     */
    private void showButton(int id, String text, View.OnClickListener listener) {
        Button button = (Button) findViewById(id);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /** Any value the caller wants back from the dialog in a button's listener. */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** Width as a share of the screen width, applied when shown. */
    public void setWidthRatio(float ratio) {
        widthRatio = ratio;
    }

    /**
     * A ratio of zero or less keeps the layout's own width. For example, a 1080-pixel-wide screen
     * with a ratio of 0.9 gives a 972-pixel window.
     */
    @Override
    public void show() {
        super.show();
        if (widthRatio > 0f && getWindow() != null) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            getWindow().setLayout((int) (dm.widthPixels * widthRatio), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
