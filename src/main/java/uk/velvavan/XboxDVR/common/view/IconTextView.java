package uk.velvavan.XboxDVR.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class IconTextView extends AppCompatTextView {

    private Context context;

    /**
     * Creates a new font awesome icon text view.
     *
     * @param context
     *            A reference to the current context.
     * @param attrs
     *            The attributes.
     */
    public IconTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Runs after super has read the XML attributes, so it overrides any gravity or typeface
        // set there.
        this.applyIconFont();
    }

    /**
     * Centers the text and uses Font Awesome as font.
     */
    private void applyIconFont() {
        this.setGravity(Gravity.CENTER);
        // A new Typeface is loaded from the app's assets for every instance.
        this.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/font-awesome.ttf"));
    }
}
