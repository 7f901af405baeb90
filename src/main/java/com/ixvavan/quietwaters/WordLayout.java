/*
 * Binds BoardLayout's list, sorting and paging to board letter W.
 */
package com.ixvavan.quietwaters;

/**
 * Board W's posts.
 */
public class WordLayout extends BoardLayout
{
	public WordLayout(MainActivity activity)
	{
		super(activity, "W");
	}
}
