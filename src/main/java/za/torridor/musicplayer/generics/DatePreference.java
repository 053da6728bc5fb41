/*
 * Preference that edits a date in a dialog DatePicker and stores it as a "day:month:year" string.
 * onSetInitialValue parses the persisted or default string into three fields, and onBindDialogView
 * shows those fields in the picker. onDialogClosed reads the picker back and, when the dialog is
 * accepted and the change listener allows it, persists the new string. The static getters do the
 * parsing and need three colon-separated integers.
 */
package za.torridor.musicplayer.generics;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import za.torridor.musicplayer.R;

public class DatePreference extends DialogPreference {

    // Default values for date Picker
    private int lastDay = 0;
    /**
     * Zero-based like DatePicker months, where 0 means January; the stored string uses the same
     * index.
     */
    private int lastMonth = 0;
    private int lastYear = 0;

    private DatePicker picker = null;

    public DatePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setPositiveButtonText(ctxt.getString(R.string.string_set));
        setNegativeButtonText(ctxt.getString(R.string.string_cancel));
    }    

    // Extract the date parts from a "day:month:year" string
    public static int getDay(String date) {
        return Integer.parseInt(date.split(":")[0]);
    }

    public static int getMonth(String date) {
        return Integer.parseInt(date.split(":")[1]);
    }

    public static int getYear(String date) {
        // A string with fewer than three fields throws ArrayIndexOutOfBoundsException, and a
        // non-integer field throws NumberFormatException in any of the getters.
        return Integer.parseInt(date.split(":")[2]);
    }
    
    @Override
    protected View onCreateDialogView() {
        // A new picker is created each time the dialog opens; onBindDialogView then loads the
        // saved fields into it.
        picker = new DatePicker(getContext());
        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.updateDate(lastYear, lastMonth, lastDay);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if( positiveResult ){
            lastYear = picker.getYear();
            lastMonth = picker.getMonth();
            lastDay = picker.getDayOfMonth();

            // Numbers are written without padding, e.g. day 5 with month index 2 writes "5:2:"
            // followed by the year.
            String date = String.valueOf(lastDay)+":"+(String.valueOf(lastMonth))+":"+String.valueOf(lastYear);
            // The string is persisted only when the listener accepts it; the three fields above
            // are updated either way.
            if (callChangeListener(date)) {
                persistString(date);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a,int index) {
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue( boolean restoreValue, Object defaultValue) {
        String date =null;
        if( defaultValue == null )  {
            // The fallback parses to day 1 and month index 0 plus its year field; a persisted
            // value wins whenever one exists.
            date = getPersistedString("01:00:1900");
        }
        else   {
            date = getPersistedString(defaultValue.toString());
        }
        lastDay = getDay(date);
        lastMonth = getMonth(date);
        lastYear = getYear(date);
    }
}
