/*
 * A LinearLayoutCompat that shows a block of conditions text in one child, which is looked up
 * after inflation and filled from an HTML-formatted string.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.lemondedumulticoque.R;

import static com.melvarex.utils.Utils.textFromHtml;

public class SubConditionsView extends LinearLayoutCompat {
    //region Properties
    //region Views
    private TextView contentTextView;
    //endregion
    //endregion

    //region Constructors

    public SubConditionsView(Context context) {
        super(context);
    }

    public SubConditionsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SubConditionsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    //endregion

    //region Lifecycle
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The field stays null until inflation finishes, so setContentText must not be called
        // before then.
        contentTextView = findViewById(R.id.content_text_view);
    }
    //endregion

    //region Public methods
    public void setContentText(String contentText) {
        // The string is passed through textFromHtml first, so the text view receives the converted
        // result rather than the raw markup.
        contentTextView.setText(textFromHtml(contentText));
    }
    //endregion
}
