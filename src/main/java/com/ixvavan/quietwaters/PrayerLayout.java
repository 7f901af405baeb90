/*
 * Binds BoardLayout's list, sorting and paging to board letter P.
 */
package com.ixvavan.quietwaters;

/**
 * Board P's posts.
 */
public class PrayerLayout extends BoardLayout
{
	public PrayerLayout(MainActivity activity)
	{
		super(activity, "P");
	}
}
