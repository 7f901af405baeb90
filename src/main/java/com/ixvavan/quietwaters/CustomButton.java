package com.ixvavan.quietwaters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The Button every screen's layout uses.
 */
public class CustomButton extends Button
{
	public CustomButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
