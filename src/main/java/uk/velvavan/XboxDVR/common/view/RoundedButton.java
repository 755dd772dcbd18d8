package uk.velvavan.XboxDVR.common.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class RoundedButton extends AppCompatButton {

    private Context context;

    /**
     * Creates a new rounded button.
     *
     * @param context
     *            A reference to the current context.
     * @param attrs
     *            The attributes.
     */
    public RoundedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Runs after super has read the XML attributes, so it overrides any textAllCaps set there
        // and text keeps its given case.
        this.disableAllCaps();
    }

    private void disableAllCaps()
    {
        this.setAllCaps(false);
    }
}
