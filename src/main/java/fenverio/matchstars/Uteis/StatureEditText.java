package fenverio.matchstars.Uteis;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Height field in metres. Typed digits are formatted as "#.##" (typing 175 shows 1.75), and after
 * every change the listener learns whether the text is a stature from 1.00 to 3.00 m.
 */
public class StatureEditText extends TextInputEditText {

    private static final String MASK = "#.##";
    private static final double MIN_STATURE = 1.0;
    private static final double MAX_STATURE = 3.0;

    public interface OnStatureChangeListener {
        void OnStatureChange(boolean valid, double stature);
    }

    private OnStatureChangeListener onStatureChangeListener;

    public StatureEditText(Context context) {
        super(context);
        init();
    }

    public StatureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatureEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The mask runs first, so the validity check below sees the formatted text.
        addTextChangedListener(new MaskedWatcher(MASK));
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyStatureChange(s.toString());
            }
        });
    }

    public void setOnStatureChangeListener(OnStatureChangeListener listener) {
        this.onStatureChangeListener = listener;
    }

    private void notifyStatureChange(String text) {
        if (onStatureChangeListener == null) {
            return;
        }
        double stature = 0;
        boolean valid = false;
        try {
            stature = Double.parseDouble(text);
            valid = stature >= MIN_STATURE && stature <= MAX_STATURE;
        } catch (NumberFormatException e) {
            // empty or partial text is not a stature
        }
        onStatureChangeListener.OnStatureChange(valid, stature);
    }
}
