/*
 * Dialog that edits a speed. It reads the current speed in m/s from the arguments and shows it in
 * the user's unit via MeasureHelper. On the button press it parses the text, converts it back to
 * m/s and hands it to the host activity through OnSetSpeedListerner, then closes. The host
 * activity must implement that interface, or onAttach throws.
 */
package ru.obmeto.mocklocations.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

import ru.obmeto.mocklocations.R;
import ru.obmeto.mocklocations.core2016.MeasureHelper;

public class SetSpeedFragment extends AppCompatDialogFragment
        implements View.OnClickListener {



    public static final String CURRENT_SPEED_IN_MS = "currentSpeedInMS";


    private Button okBt;
    private TextView setSpeedEV;
    private double currentSpeed;
    private MeasureHelper mMeasureHelper; //Помощник рассчитывает скорость в разных единицах измерения

    private OnSetSpeedListerner mOnSetSpeedListerner;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnSetSpeedListerner = (OnSetSpeedListerner) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }
    /**
     * Static, so one view is kept across dialog instances. If inflation fails, the old detached
     * view is reused.
     */
    private static View v;

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The speed must be stored as a float; a value stored under another type reads as the
        // default 0.
        this.currentSpeed = getArguments().getFloat(CURRENT_SPEED_IN_MS, 0);
        mMeasureHelper = new MeasureHelper(inflater.getContext());

        this.getDialog().setTitle(getResources().getString(R.string.speed_motion));

        if (v != null) {
            // Detaches the view kept from a previous dialog from its old parent.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        }
        try {
            v = inflater.inflate(R.layout.set_speed_fragment, container, false);
        } catch (InflateException e) {
        }


        setSpeedEV=v.findViewById(R.id.setSpeedEditText);
        okBt=v.findViewById(R.id.setSpeedbutton);

        okBt.setOnClickListener(this);

        // m/s times 3.6 gives km/h, which MeasureHelper converts to the chosen unit; 10 m/s
        // becomes 36 km/h. The English locale gives a '.' decimal point, which parseDouble in
        // onClick accepts.
        String sp = String.format(Locale.ENGLISH, "%.1f", mMeasureHelper.getSpeedValue(currentSpeed*3.6));
        setSpeedEV.setText(sp);

        return v;
    }

    @Override
    public void onClick(View view) {

        String s=setSpeedEV.getText().toString();
        if(s!=null){
            try {
                // The typed value divided by 3.6 is m/s, so 36 becomes 10. Text that does not
                // parse is only logged, and the dialog closes without notifying the listener.
                double speed = Double.parseDouble(s)/3.6; //м/c
                speed = mMeasureHelper.getInMeters(speed);
                mOnSetSpeedListerner.onSetSpeed(speed);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        dismiss();

    }
    public interface OnSetSpeedListerner {
        void onSetSpeed(double newSpeed);
    }
}
