/*
 * Adds no behaviour to AppCompatEditText and declares only the two-argument constructor that
 * layout inflation calls.
 */
package il.co.altenia.ernmobileapp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
