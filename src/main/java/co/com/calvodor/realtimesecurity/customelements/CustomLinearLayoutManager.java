package co.com.calvodor.realtimesecurity.customelements;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical layout manager for a list nested in a row of another list. LinearLayoutManager of the
 * support library 28 measures itself automatically: a wrap_content RecyclerView inside a row
 * that the outer list measures without a height limit lays out every item, so the inner list
 * gets the height of all its rows and the outer list does the scrolling.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
