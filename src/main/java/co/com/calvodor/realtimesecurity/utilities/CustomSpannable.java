/*
 * An underlined, clickable text span. When tapped, it reads the exact text it covers and asks
 * MainActivity to place a call with that text.
 */
package co.com.calvodor.realtimesecurity.utilities;

import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.com.calvodor.realtimesecurity.MainActivity;

public class CustomSpannable extends ClickableSpan {
    private CharSequence spanText;
    private MainActivity act;
    public CustomSpannable(FragmentActivity context) {
        // The context must be a MainActivity; any other activity throws ClassCastException here.
        this.act=(MainActivity) context;
    }
    public CharSequence getSpanText() {
        return spanText;
    }
    public void setSpanText(CharSequence spanText) {
        this.spanText = spanText;
    }
    public void onClick(View widget) {
        if (widget instanceof TextView) {
            TextView v = (TextView) widget;
            if (v.getText() instanceof Spanned) {
                Spanned s = (Spanned) v.getText();
                // Bounds come from where this span sits in the text, so the text read is always
                // the range this instance is attached to.
                int start = s.getSpanStart(this);
                int end = s.getSpanEnd(this);
                setSpanText(s.subSequence(start, end));
                Log.v("CustomSpannable", "'" + getSpanText() + "'");
                act.makeCall( String.valueOf( getSpanText() ) );
            }
        }
    }
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Adds an underline on top of the default styling applied by the superclass.
        ds.setUnderlineText(true);
    }
}
