/*
 * Lists one board's posts page by page. LoadPage fetches a page through JSON_POST on a worker
 * thread, then on the main thread either appends the page's rows to json_array or, for page 1,
 * replaces them, and tells the adapter, which draws each row straight from that array. InitView
 * starts again at page 1 with a given sort; the sort buttons and pull-to-refresh both call it, and
 * the scroll listener asks for page + 1 once the last row shows. The loading and last_page flags
 * keep the scroll listener from asking twice or past the end. UpdateCount patches rows in place.
 */
package com.ixvavan.quietwaters;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One board's posts, listed in MainActivity's main_view. WordLayout, PrayerLayout and
 * DivideLayout differ only in the board type. sort is "1" for newest first and "2" for most liked
 * first; reaching the end of the list loads the next page.
 */
public class BoardLayout extends LinearLayout implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Board letter sent with each page request and passed on to DetailView when a row is tapped.
	 */
	String type;
	/**
	 * Sent with every page request and kept, so that a refresh reloads in the same order.
	 */
	String sort = "1";
	/**
	 * Rows of every page loaded so far, in order; row i of the list is entry i here.
	 */
	JSONArray json_array = new JSONArray();
	/**
	 * Last page that arrived; the scroll listener asks for the one after it.
	 */
	int page = 1;
	/**
	 * True from the start of a request until its result reaches the main thread; while it is set,
	 * scrolling starts no further request.
	 */
	boolean loading = false;
	/**
	 * Set when a page comes back with no rows; the next page that has rows clears it again.
	 */
	boolean last_page = false;

	MainActivity main_activity;
	JSON_POST json_post;
	/**
	 * Made on the thread that builds the layout, so results posted to it run there, where the
	 * views may be touched.
	 */
	Handler mHandler = new Handler();

	SwipeRefreshLayout swipe_refresh_layout;
	ListView list_View;
	ListAdapter adapter;

	public BoardLayout(MainActivity activity, String board_type)
	{
		super(activity);
		main_activity = activity;
		type = board_type;
		json_post = new JSON_POST(activity);

		LayoutInflater.from(activity).inflate(R.layout.board_layout, this, true);

		findViewById(R.id.sort_new_btn).setOnClickListener(this);
		findViewById(R.id.sort_like_btn).setOnClickListener(this);

		swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipe_refresh_layout.setOnRefreshListener(this);

		list_View = (ListView) findViewById(R.id.list_View);
		adapter = new ListAdapter();
		list_View.setAdapter(adapter);
		list_View.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// The position indexes json_array directly, since the adapter draws row i from
					// entry i.
					main_activity.DetailView(json_array.getJSONObject(position).getString("index"), type, false);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
		list_View.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			// totalItemCount > 0 keeps an empty list from counting as scrolled to the end, since 0
			// + 0 >= 0. With 10 rows, the first visible at 4 and 6 showing, 4 + 6 >= 10, so page 2
			// is asked for.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// The last row is on screen: the next page is appended, until a page comes back empty.
				if(totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !loading && !last_page)
					LoadPage(page + 1);
			}
		});
	}

	/**
	 * The rows on screen stay until the new first page arrives and replaces them.
	 */
	public void InitView(String sort)
	{
		this.sort = sort;
		LoadPage(1);
	}

	public void LoadPage(final int load_page)
	{
		// Set before the thread starts, so that scroll callbacks arriving meanwhile ask for
		// nothing more.
		loading = true;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Blocking request, kept off the main thread; a null result is handled below.
				final JSONObject json_object = json_post.List(type, load_page, sort);

				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Cleared even when the request failed, so the next scroll to the end can
						// ask for the page again.
						loading = false;
						swipe_refresh_layout.setRefreshing(false);
						// On failure the rows, page and last_page stay as they were.
						if(json_object == null) return;

						try
						{
							JSONArray list = json_object.getJSONArray("List");
							// A fresh array for page 1 drops the rows of the earlier sort or load;
							// later pages append.
							if(load_page == 1) json_array = new JSONArray();
							for(int i = 0; i < list.length(); i++) json_array.put(list.get(i));

							// Moves only on success: if page 2 fails, page stays 1 and the next
							// scroll asks for 2 again.
							page = load_page;
							last_page = list.length() == 0;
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

	/**
	 * Takes DetailActivity's result: the post's counts as the detail screen last showed them.
	 */
	public void UpdateCount(String index, String like, String re, String sh)
	{
		try
		{
			// Each matching row is patched, and the counts are stored as strings because getView
			// reads them with getString.
			for(int i = 0; i < json_array.length(); i++)
			{
				JSONObject item = json_array.getJSONObject(i);
				if(item.getString("index").equals(index))
				{
					item.put("like_count", like);
					item.put("re_count", re);
					item.put("share_count", sh);
				}
			}
			adapter.notifyDataSetChanged();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Both buttons start again at page 1: "1" newest first, "2" most liked first.
		switch(v.getId())
		{
			case R.id.sort_new_btn:
				InitView("1");
				break;
			case R.id.sort_like_btn:
				InitView("2");
				break;
		}
	}

	@Override
	public void onRefresh()
	{
		// Reloads page 1 in the current sort.
		InitView(sort);
	}

	/**
	 * Counts rows by json_array's length; getItem hands back the position, not the row's JSON.
	 */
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
			// A recycled row is refilled field by field below, so none of the earlier row's values
			// remain when all reads succeed.
			if(convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.board_item, parent, false);

			try
			{
				JSONObject item = json_array.getJSONObject(position);
				// "img" holds a path joined onto json_post.domain_url to form the image address.
				Picasso.with(getContext()).load(json_post.domain_url + item.getString("img")).into((ImageView) convertView.findViewById(R.id.item_img));
				((TextView) convertView.findViewById(R.id.item_title)).setText(item.getString("title"));
				((TextView) convertView.findViewById(R.id.date_text)).setText(item.getString("creation"));
				((TextView) convertView.findViewById(R.id.like_count)).setText(item.getString("like_count"));
				((TextView) convertView.findViewById(R.id.re_count)).setText(item.getString("re_count"));
				((TextView) convertView.findViewById(R.id.sh_count)).setText(item.getString("share_count"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			return convertView;
		}
	}
}
