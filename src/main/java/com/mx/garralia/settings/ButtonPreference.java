/*
 * Shows a preference as a single button whose caption is the preference title and whose clicks are
 * passed to the preference's click listener.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.mx.garralia.R;

public class ButtonPreference extends Preference {
    private Button button = null;

    public ButtonPreference(Context context) {
        super(context);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The bound layout must contain R.id.btn_id, and a click listener has to be set before the
     * button is tapped, because the handler calls it directly.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Button btn = (Button) view.findViewById(R.id.btn_id);

        btn.setAllCaps(false);

        btn.setText(getTitle());
        //disable the state list animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.setStateListAnimator(null);
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonPreference.this.getOnPreferenceClickListener().onPreferenceClick(ButtonPreference.this);
            }
        });
        // getButton returns null until the first bind, and afterwards the button from the latest
        // bind.
        button = btn;
    }

    public Button getButton() {
        return button;
    }
}
