package com.ixvavan.quietwaters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * The dialog a push message opens. Its open button shows the post the push names: through
 * MainActivity when the app was in front (backgroud "N"), through LoadingActivity when it was not.
 */
public class FirebaseDialogActivity extends Activity implements View.OnClickListener
{
	// This dialog while it exists, so that the next push can close it.
	public static Context mContext;

	String board_type, board_index, backgroud;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;

		setContentView(R.layout.activity_firebase_dialog);

		board_type = getIntent().getStringExtra("board_type");
		board_index = getIntent().getStringExtra("board_index");
		backgroud = getIntent().getStringExtra("backgroud");

		((TextView)findViewById(R.id.title_text)).setText(getIntent().getCharSequenceExtra("title"));
		((TextView)findViewById(R.id.content_text)).setText(getIntent().getStringExtra("msg"));

		ImageView push_img = (ImageView)findViewById(R.id.push_img);
		String img_url = getIntent().getStringExtra("push_img");
		if(img_url == null || img_url.length() == 0) push_img.setVisibility(View.GONE);
		else Picasso.with(this).load(img_url).into(push_img);

		findViewById(R.id.open_btn).setOnClickListener(this);
		findViewById(R.id.close_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.open_btn)
		{
			Intent intent = new Intent(this, "N".equals(backgroud) ? MainActivity.class : LoadingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("board_type", board_type);
			intent.putExtra("board_index", board_index);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mContext == this) mContext = null;
	}
}
