/*
 * Stores a date as a preference string of day, month and year joined by colons, edited through a
 * DatePicker dialog. onSetInitialValue parses the persisted or default string into the three
 * fields. onBindDialogView loads those fields into the picker built by onCreateDialogView.
 * onDialogClosed reads the picker back, rebuilds the string and persists it only if the change
 * listener accepts it.
 */
package za.torridor.shared.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

public class DatePreference extends DialogPreference 
{
	private int lastDay=0;
	private int lastMonth=0;
	private int lastYear=0;
	private DatePicker picker=null;
	
	public DatePreference(Context ctxt, AttributeSet attrs) 
    {
		super(ctxt, attrs);		
		setPositiveButtonText(ctxt.getString(AbstractBaseTorriDorActivity.getInstance().getStringResourceIdByName("string_set")));
		setNegativeButtonText(ctxt.getString(AbstractBaseTorriDorActivity.getInstance().getStringResourceIdByName("string_cancel")));
    }
	
	/**
	 * Each getter splits on ':' and parses one part, so a string with too few parts or non-numeric
	 * parts throws.
	 */
	public static int getDay(String date)
	{
		return Integer.parseInt(date.split(":")[0]);		
	}
	
	public static int getMonth(String date)
	{
		return Integer.parseInt(date.split(":")[1]);		
	}
	
	public static int getYear(String date)
	{
		return Integer.parseInt(date.split(":")[2]);		
	}

	@Override
	protected View onCreateDialogView() 
	{
		picker = new DatePicker(getContext());
		
		return picker;
	}
	
	@Override
	protected void onBindDialogView(View v) 
	{
		super.onBindDialogView(v);
		
		picker.updateDate(lastYear, lastMonth, lastDay);
	}	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) 
		{
			lastYear = picker.getYear();
			// DatePicker months are zero-based and are stored unchanged, so 15 March 2020 is saved
			// as 15:2:2020.
			lastMonth = picker.getMonth();
			lastDay = picker.getDayOfMonth();
			
			String date = String.valueOf(lastDay)+":"+String.valueOf(lastMonth)+":"+String.valueOf(lastYear);
			
			if (callChangeListener(date)) 
			{
				persistString(date);
			}
		}
	}	
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{
		return(a.getString(index));
	}	
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		String date;
		
		if (defaultValue==null) 
		{
			// With no default, this fallback parses to day 1, month 0 and year 1900.
			date = getPersistedString("01:00:1900");
		}
		else 
		{
			date = getPersistedString(defaultValue.toString());
		}
		
		lastDay = getDay(date);
		lastMonth = getMonth(date);
		lastYear = getYear(date);
	}	
}
