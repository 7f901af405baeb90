package com.ixvavan.quietwaters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView the detail screen's counts use.
 */
public class CustomTextView extends TextView
{
	public CustomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
