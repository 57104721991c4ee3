/*
 * A single-use EditText configured from game parameters, with the static msCurrentTextField
 * tracking the live field. Editing ends on Done, Next or Enter (returnPressed true) or on the back
 * key (false). finishEditing sends the text to the game thread when a listener id is set, hides
 * the keyboard, detaches the view and clears the static. removeForced zeroes the listener first,
 * so the field goes away without reporting.
 */
package com.evriren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

class MyTextField extends EditText
{
	/**
	 * Id handed back to AMTRoot.onTextEntered; 0 means nothing is reported.
	 */
	int mNativeListener;
	static MyTextField msCurrentTextField;

	public MyTextField(Context context, Typeface font, int fontSize, int maxLen, String defStr, 
			int textColor, int nativeListener, int keyboardType, 
			boolean alignCenter, boolean constranedBySize, boolean capitalize)
	{
		super(context);
		
		// A new field replaces the tracked one; the earlier field is not removed here.
		msCurrentTextField = this;
		
		// The text is set before the length filter is installed, so a defStr longer than maxLen is
		// not cut; only later edits are limited.
		setText(defStr);

		// Setup listener		
		mNativeListener = nativeListener;
		
		// Text color
	    setTextColor(textColor);
	    
	    // Text height
	    setTextSize(fontSize);
	        
	    // Keyboard type
	    if (keyboardType == 0)
	    	setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    else if (keyboardType == 1)
	    	setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    else if (keyboardType == 2)
	    	setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    else if (keyboardType == 3)
	    	setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);	        
	    else if (keyboardType == 4)
	    	setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);	        
	        
	    // Alignment
	    if (alignCenter)
	    	setGravity(Gravity.CENTER_HORIZONTAL);

	    // Auto capitalisation
	    if (capitalize)
	    	setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	        
	    // Max length
	    if (maxLen > 0)
	    {
	        // A maxLen of 0 or less means no limit is applied. setFilters replaces any existing
	        // filters.
	        InputFilter [] FilterArray = new InputFilter[1];
	        FilterArray[0] = new InputFilter.LengthFilter(maxLen);
	        setFilters(FilterArray);
	    }
	    
	    // Font
	    if (font != null)
	    	setTypeface(font);
	    
	    // Misc
	    setFocusable(true);
	    // A transparent background leaves only the text drawn over the GL view.
	    setBackgroundColor(Color.TRANSPARENT);
	    
	    // Listener
	    setOnEditorActionListener(new OnEditorActionListener()
	    {
	        @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				
				// event is null for soft-keyboard actions, hence the null check before reading the
				// key code.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ||
						event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					finishEditing(true);
					handled = true;
				} 
				return handled;
			}
		});
	}
	
	/**
	 * Must run on the UI thread while the field is still attached, since it calls view methods and
	 * casts getParent() to ViewGroup.
	 */
	public void finishEditing(boolean returnPressed)
	{
		// Call native listener
		// The text is read here on the UI thread, because the view is detached before the game
		// thread runs.
		final String text = getText().toString();
		if (mNativeListener != 0)
		{
	    	AMTActivity.get().runInGameThread(new Runnable()
	    	{
				@Override
				public void run()
				{
					AMTRoot.onTextEntered(text, mNativeListener, returnPressed);
				}
			});
		}

		// Hide android keyboard
		InputMethodManager inputManager = (InputMethodManager) AMTActivity.get().getSystemService(AMTActivity.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Remove from layout
		setFocusable(false);
		// Dropping the listener stops a later editor action from calling finishEditing again on
		// the detached view.
		setOnEditorActionListener(null);
		setVisibility(View.INVISIBLE);
		((ViewGroup) getParent()).removeView(this);
		
		// Zero static pointer
		msCurrentTextField = null; 
	}

    /**
     * Only the back key's release ends editing, without return. Its press and all other keys go to
     * default handling.
     */
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
    	// on back key
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
        	finishEditing(false);
        } 
        else
        {
        	return super.onKeyPreIme(keyCode, event);
        }
        
        return false;
    }
    
	/**
	 * Returns whether a field existed and was removed.
	 */
	static public boolean removeForced ()
	{
		boolean ret = false;
		if (msCurrentTextField != null)
		{
			// Do not inform listener
			msCurrentTextField.mNativeListener = 0;
			
			// Finish editing
			msCurrentTextField.finishEditing(false);
			
			ret = true;
		}
		
		return ret;
	}
}
