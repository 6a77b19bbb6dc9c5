package co.com.calvodor.realtimesecurity.customelements;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * AutoCompleteTextView that filters only once typing has paused for FILTER_DELAY_MS, so a remote
 * lookup is not sent for every key. The loading indicator, if one is set, shows from the first
 * key of a pause until the filter has completed.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final long FILTER_DELAY_MS = 750;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar loadingIndicator;
    private CharSequence pendingText;
    private int pendingKeyCode;

    private final Runnable filterTask = new Runnable() {
        @Override
        public void run() {
            // The text may have been cut below the threshold while the filtering waited.
            if (enoughToFilter()) {
                DelayAutoCompleteTextView.super.performFiltering(pendingText, pendingKeyCode);
            } else {
                hideLoadingIndicator();
            }
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        this.loadingIndicator = progressBar;
    }

    /**
     * Each call replaces the filtering still waiting, so only the text present after the last key
     * of a pause is filtered.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        pendingText = text.toString();
        pendingKeyCode = keyCode;
        handler.removeCallbacks(filterTask);
        handler.postDelayed(filterTask, FILTER_DELAY_MS);
    }

    @Override
    public void onFilterComplete(int count) {
        hideLoadingIndicator();
        super.onFilterComplete(count);
    }

    /**
     * A view that has left the screen drops the filtering still waiting and its indicator.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(filterTask);
        hideLoadingIndicator();
        super.onDetachedFromWindow();
    }

    private void hideLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
    }
}
