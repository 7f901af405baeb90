/*
 * Binds BoardLayout's list, sorting and paging to board letter D.
 */
package com.ixvavan.quietwaters;

/**
 * Board D's posts.
 */
public class DivideLayout extends BoardLayout
{
	public DivideLayout(MainActivity activity)
	{
		super(activity, "D");
	}
}
