package com.ixvavan.quietwaters;

import android.content.Intent;

/**
 * Shares a post through Android's share sheet: its title, content, image link and counts, and a
 * link back to the post in the app, which LoadingActivity opens.
 */
public class ShareSelectHelper
{
	static final int REQUEST_SHARE = 7001;

	DetailActivity mActivity;
	public CallbackManager callbackManager = new CallbackManager();

	String type, index, title, content, img_url;
	int img_width, img_height, like_count, comment_count, shared_count;

	public ShareSelectHelper(DetailActivity activity)
	{
		mActivity = activity;
	}

	public void set_type(String type) { this.type = type; }
	public void set_index(String index) { this.index = index; }
	public void set_title(String title) { this.title = title; }
	public void set_content(String content) { this.content = content; }
	public void set_img_url(String img_url) { this.img_url = img_url; }
	public void set_img_width(int img_width) { this.img_width = img_width; }
	public void set_img_height(int img_height) { this.img_height = img_height; }
	public void set_like_count(int like_count) { this.like_count = like_count; }
	public void set_comment_count(int comment_count) { this.comment_count = comment_count; }
	public void set_shared_count(int shared_count) { this.shared_count = shared_count; }

	public void startSelectShare()
	{
		String link = "quietwaters://board?board_type=" + type + "&board_index=" + index;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + content + "\n\n" + img_url
				+ "\n좋아요 " + like_count + " · 댓글 " + comment_count + " · 공유 " + shared_count + "\n\n" + link);

		mActivity.startActivityForResult(Intent.createChooser(intent, "공유하기"), REQUEST_SHARE);

		// The share is recorded as the share sheet opens; onRestart then leaves the refresh to it.
		mActivity.Share_Send();
	}

	public class CallbackManager
	{
		/**
		 * Takes an activity result and answers whether it was the share sheet's.
		 */
		public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
			return requestCode == REQUEST_SHARE;
		}
	}
}
