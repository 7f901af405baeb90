/*
 * Shows the server's notice list. onCreate builds the list and calls InitView, which shows
 * JSON_POST's loading dialog, fetches the list on a worker thread and, back on the main thread
 * through mHandler, stops the dialog, swaps in the "List" array and refreshes the adapter. Each
 * row's title, date and content are drawn straight from json_array. Back, from the button or the
 * system key, finishes with a custom closing animation.
 */
package com.ixvavan.quietwaters;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's notices, newest first, opened from the settings screen.
 */
public class NoticActivity extends Activity implements View.OnClickListener
{
	JSON_POST json_post;
	/**
	 * Written by the worker thread and read in the runnable it posts, which runs after the write.
	 */
	JSONObject json_object;
	/**
	 * Starts empty, so the list shows no rows until the notices arrive.
	 */
	JSONArray json_array = new JSONArray();
	Handler mHandler = new Handler();

	CustomButton back_btn;
	ListView list_View;
	ListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notice);

		json_post = new JSON_POST(this);

		back_btn = (CustomButton)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);

		list_View = (ListView)findViewById(R.id.list_View);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);

		InitView();
	}

	public void InitView()
	{
		// Stopped in the posted runnable whatever the result, a failed fetch included.
		json_post.LoadDialog_start("Loading..");

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				json_object = json_post.NoticeList();

				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						json_post.LoadDialog_stop();
						// A failed fetch leaves the list as it was: empty on the first load.
						if(json_object == null) return;

						try
						{
							// Replaces the whole array; getCount follows its new length.
							json_array = json_object.getJSONArray("List");
							adapter.notifyDataSetChanged();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.back_btn) onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// Given right after finish, this replaces the system's closing animation with these two.
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}

	private class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return json_array.length();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is refilled with the current notice's three texts.
			if(convertView == null)
				convertView = LayoutInflater.from(NoticActivity.this).inflate(R.layout.notice_item, parent, false);

			try
			{
				JSONObject item = json_array.getJSONObject(position);
				((TextView)convertView.findViewById(R.id.title_text)).setText(item.getString("title"));
				((TextView)convertView.findViewById(R.id.date_text)).setText(item.getString("creation"));
				((TextView)convertView.findViewById(R.id.content_text)).setText(item.getString("content"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return convertView;
		}
	}
}
