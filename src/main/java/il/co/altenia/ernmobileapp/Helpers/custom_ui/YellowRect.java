/*
 * Image view whose height follows the width it is offered: onMeasure turns the incoming width into
 * an exact height of width × aspectH / aspectW, fixed at 2.2 to 1 by init.
 */
package il.co.altenia.ernmobileapp.Helpers.custom_ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class YellowRect extends AppCompatImageView {

    private double aspectW;
    private double aspectH;

    public YellowRect(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        aspectH = 2.2;
        aspectW = 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double width = MeasureSpec.getSize(widthMeasureSpec);
        // With a 100 px width the height spec is exactly 220 px; the int cast drops fractions, so
        // 101 px gives 222.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int) ((width * aspectH) / aspectW), MeasureSpec.EXACTLY));  // set the measured dimension by calling this method
    }
}
