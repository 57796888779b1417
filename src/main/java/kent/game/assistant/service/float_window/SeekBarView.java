/*
 * Wraps a SeekBar in a compound view with a title, a numeric label, and subtract and add buttons
 * that move the value by one. Both dragging and button taps go through onProgressChanged, which
 * keeps the label and the enabled state of each button in step with the bar. The registered
 * OnValueChangeListener hears a value only when a drag ends or a button is tapped, so calls to
 * setProgress and setMax from code update the display without notifying it.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import kent.game.assistant.R;

public class SeekBarView extends ConstraintLayout {

    private TextView mTitle;
    private SeekBar mSeekBar;
    private TextView mPercentage;
    private Button mSubtract;
    private Button mAdd;

    private OnValueChangeListener mOnValueChangeListener;

    public SeekBarView(Context context) {
        this(context, null);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this view as the root attaches the layout's children directly to it, so
        // the findViewById calls below find them inside this view.
        final View view = LayoutInflater.from(context).inflate(R.layout.seekbar_view, this);
        mTitle = view.findViewById(R.id.Title);
        mSeekBar = view.findViewById(R.id.SeekBar);
        mPercentage = view.findViewById(R.id.Percentage);
        mSubtract = view.findViewById(R.id.Subtract);
        mAdd = view.findViewById(R.id.Add);

        setupAddAndSubtract();

        // Keeps the label and buttons in sync; the listener is notified once dragging ends
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value seen by onProgressChanged, so onStopTrackingTouch can report it
            // once the drag is over.
            int progress;

            @Override
            public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
                progress = val;
                mPercentage.setText(String.valueOf(val));

                // At either end, the matching button is disabled. For example, with max 100,
                // reaching 100 disables Add and moving away from 100 enables it again.
                if (val == 0) {
                    mSubtract.setEnabled(false);
                } else {
                    mSubtract.setEnabled(true);
                }
                if (val == mSeekBar.getMax()) {
                    mAdd.setEnabled(false);
                } else {
                    mAdd.setEnabled(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onValueChange(SeekBarView.this, progress);
                }
            }
        });

    }

    public void setupAddAndSubtract() {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.Subtract:
                        // Setting progress on the bar triggers onProgressChanged, which refreshes
                        // the label and button states; the lines after this switch then report the
                        // new value.
                        mSeekBar.setProgress(mSeekBar.getProgress() - 1);
                        break;
                    case R.id.Add:
                        mSeekBar.setProgress(mSeekBar.getProgress() + 1);
                        break;
                }
                mPercentage.setText(String.valueOf(mSeekBar.getProgress()));

                // Example: with max 100 and progress 99, tapping Add sets 100, disables Add
                // through onProgressChanged, and passes 100 to the listener here.
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onValueChange(SeekBarView.this, mSeekBar.getProgress());
                }

                if (mSeekBar.getProgress() == 0) {
                    mSubtract.setEnabled(false);
                }
                if (mSeekBar.getProgress() == mSeekBar.getMax()) {
                    mAdd.setEnabled(false);
                }
            }
        };
        mSubtract.setOnClickListener(listener);
        mAdd.setOnClickListener(listener);
    }

    public void setMax(int val) {
        mSeekBar.setMax(val);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * Changes only the bar. The label and buttons follow through onProgressChanged, but the value
     * listener is not called.
     */
    public void setProgress(int percentage) {
        mSeekBar.setProgress(percentage);
    }

    public void setOnValueChangeListener(OnValueChangeListener l) {
        mOnValueChangeListener = l;
    }

    interface OnValueChangeListener {
        void onValueChange(SeekBarView seekBarView, int newValue);
    }

}
