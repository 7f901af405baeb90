/*
 * Shows the replies for one item and lets the user post a new reply, optionally with a photo. The
 * item comes from the "index" and "type" intent extras. InitView (run at creation and on every
 * restart) and onRefresh both call json_post.ReList on a worker thread, then post back through
 * mHandler. There they replace json_array with the response's "List" array and notify ListAdapter,
 * which draws rows straight from that array. onSend checks the form, calls ReSend with a bitmap
 * only while photo_layout is visible, and replaces the list with the array the server returns. The
 * photo button first asks for permissions, onRequestPermissionsResult opens ImageSelectHelper, and
 * the picked image comes back through onActivityResult.
 */
package com.ixvavan.quietwaters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReActivity extends Activity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
	//전역
	JSONArray json_array;
    SwipeRefreshLayout swipe_refresh_layout;
	ListAdapter adapter;
	ListView list_View;
	JSON_POST json_post;
	/**
	 * Created on the main thread with the activity, so runnables posted from worker threads run on
	 * the UI thread, where views and json_array are changed.
	 */
	Handler mHandler=new Handler();
	ImageSelectHelper image_select;
	
	/**
	 * Raw intent extras, passed unchanged to every server call and to REReActivity.
	 */
	String _index, _type;
	
	CustomButton back_btn, close_btn;
	ImageView photo_btn, photo;
	
	EditText writer_edit, content_edit;
	CustomButton send_btn;
	RelativeLayout photo_layout;
	
	@Override
    public void onRestart()
    {
        super.onRestart();
        
        // Reloads the whole list whenever the activity comes back from being stopped, such as on
        // return from REReActivity.
        InitView();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_re);
		
		//인덱스 가져옴.
		_index = getIntent().getStringExtra("index");
		_type = getIntent().getStringExtra("type");
		
		//Json 통신
		json_post = new JSON_POST(this);
		
		//이전
		back_btn = (CustomButton)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		//이미지 추가;
		photo_layout = (RelativeLayout)findViewById(R.id.photo_layout);
		photo_btn = (ImageView)findViewById(R.id.photo_btn);
		photo_btn.setOnClickListener(this);
		close_btn = (CustomButton)findViewById(R.id.close_btn);
		close_btn.setOnClickListener(this);
		photo = (ImageView)findViewById(R.id.photo);
		image_select = new ImageSelectHelper(this, photo);
				
		//작성자, 내용
		writer_edit = (EditText)findViewById(R.id.writer_edit);
		content_edit = (EditText)findViewById(R.id.content_edit);
		
		//전송
		send_btn = (CustomButton)findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
		
		//리스트용 json
		json_array = new JSONArray();
	    
	    //스크롤링
	    swipe_refresh_layout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this);
	    
		//리스트뷰
	    list_View = (ListView)findViewById(R.id.list_View);
	    list_View.setCacheColorHint(Color.alpha(0));
        list_View.setSelector(android.R.color.transparent);
        
        
	    adapter = new ListAdapter();
	    list_View.setAdapter(adapter);
	    
	    list_View.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Top edge of the first visible child, or 0 when no rows are laid out, so an empty
                // list can still be pulled.
                int topRowVerticalPosition =
                (list_View == null || list_View.getChildCount() == 0) ? 0 : list_View
                        .getChildAt(0).getTop();
                // Pull-to-refresh is allowed only at the very top: the first visible row must be
                // position 0 with its top not above the list (a top of -12 disables it, 0 enables
                // it).
                swipe_refresh_layout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });
	    
	    InitView();
	}
	
	
	public void InitView()
	{
		// Blocking dialog for the first load; onRefresh skips it because the swipe spinner already
		// shows progress.
		json_post.LoadDialog_start("Loading..");
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				//리스트뷰 json
				final JSONObject list_object = json_post.ReList(_type, _index);
				
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						json_post.LoadDialog_stop();
						
						//스크롤 종료
						swipe_refresh_layout.setRefreshing(false);
						// A failed request has already shown JSON_POST's network message.
						if(list_object == null) return;
						
						try
						{
							//리스트뷰 세팅
							json_array = list_object.getJSONArray("List");
							adapter.notifyDataSetChanged();
						}
						catch (JSONException e1)
						{
							e1.printStackTrace();
						}
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public void onClick(View v)
	{
		// Any focused field loses the keyboard before the button's action runs.
		Hidden_keyborad();
    	
        switch(v.getId())
        {
        	//이전버튼
        	case R.id.back_btn:
        		onBackPressed();
        		break;
        		
        	//이미지추가
        	case R.id.photo_btn:
        		 //권한을 가져와야 되서..
    		    ActivityCompat.requestPermissions(ReActivity.this, 
    		    		new String[]{android.Manifest.permission.CAMERA, 
    		    		android.Manifest.permission.READ_EXTERNAL_STORAGE,
    		    		android.Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 100);
    		    
        		break;
        		
        	//이미지삭제
        	case R.id.close_btn:
        		// Hiding photo_layout is what stops onSend from attaching the image, since onSend
        		// checks visibility, not the drawable.
        		photo.setImageResource(0);
        		photo_layout.setVisibility(View.GONE);
        		break;
        		
        	//전송
        	case R.id.send_btn:
        		onSend();
        		
        		break;
        }
	}
	
	public void onSend()
	{
		// Input made only of spaces counts as empty; both checks happen before the loading dialog
		// or any network work.
		if(writer_edit.getText().toString().trim().length() == 0) //작성자 체크
		{
			Dialog("작성자를 입력하세요.");
        	return; 
		}
		
		if(content_edit.getText().toString().trim().length() == 0) 
		{
			Dialog("내용을 입력하세요.");
        	return; 
		}
		
		json_post.LoadDialog_start("전송중..");
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final JSONObject send_object;
				// Whether a bitmap is sent depends only on photo_layout's visibility, which
				// onActivityResult and close_btn set.
				if(photo_layout.getVisibility() == View.GONE)
				{
					//전송
					send_object = json_post.ReSend(_index, _type, 
							writer_edit.getText().toString().trim(), 
							content_edit.getText().toString().trim(), null);
				}
				else
				{
					//비트맵 빼오고
					BitmapDrawable drawable = (BitmapDrawable) photo.getDrawable();
				
					//전송
					send_object = json_post.ReSend(_index, _type, 
							writer_edit.getText().toString().trim(), 
							content_edit.getText().toString().trim(), drawable.getBitmap());
				}
				
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						json_post.LoadDialog_stop();
						// A failed request has already shown JSON_POST's network message; the form is kept.
						if(send_object == null) return;
						
						try
						{
							// The list is replaced with the "List" array returned by the send call. Only
							// then are the form and photo cleared, so a failed send keeps them for another try.
							//리스트뷰 세팅
							json_array = send_object.getJSONArray("List");
							writer_edit.setText("");
							content_edit.setText("");
							photo.setImageResource(0);
							photo_layout.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}
						catch (JSONException e1)
						{
							e1.printStackTrace();
							Dialog("전송에 실패했습니다.");
						}
					}
				});
			}
		});
		thread.start();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		// The exit animation is set right after finish so this screen slides out.
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}
	
	//이미지 선택후..
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);  
		// image_select is created in onCreate, so results that arrive before that are only passed
		// to the superclass.
		if(image_select != null)
		{
			image_select.onActivityResult(requestCode, resultCode, data);
			
			// Shown only once photo holds a picture, so a cancelled pick leaves onSend nothing to
			// attach. From then on, onSend attaches whatever photo holds.
			if(photo.getDrawable() != null) photo_layout.setVisibility(View.VISIBLE);
		}
	}
	
	
	//권한.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    
	    if (requestCode == 100) 
	    {
	    	// Only the first entry, the camera grant, decides whether the picker opens; the
	    	// storage results are not checked.
	    	if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	    	{
	    		//사진찍거나 사진선택.
	    		image_select.startSelectImage();
	    	}
	    	else
			{
				Toast.makeText(this, "권한을 승인 하지 않았습니다.", Toast.LENGTH_SHORT).show();
			}
	    }
	}
	
	public void Dialog(String msg)
    {
    	//빌더 생성
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage(msg).setPositiveButton("확인", null).show();
        else
        	new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("확인", null).show();
    }

	@Override
	public void onRefresh()
	{
		// Same load as InitView but without the loading dialog; the swipe spinner is stopped in
		// the posted runnable.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				//리스트뷰 json
				final JSONObject list_object = json_post.ReList(_type, _index);

				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						//스크롤 종료
						swipe_refresh_layout.setRefreshing(false);
						// A failed request has already shown JSON_POST's network message.
						if(list_object == null) return;

						try
						{
							//리스트뷰 세팅
							json_array = list_object.getJSONArray("List");
							adapter.notifyDataSetChanged();
						}
						catch (JSONException e1)
						{
							e1.printStackTrace();
						}
					}
				});
			}
		});
		thread.start();
	}
	
	//키보드 내리
    public void Hidden_keyborad()
    {
      InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
      View v = getCurrentFocus();
      // With no focused view there is no window token to hide the keyboard from, so it returns
      // early.
      if(v == null) return;
      imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      // Clearing focus keeps the field from bringing the keyboard straight back.
      v.clearFocus();
    }
  
	//리스트뷰
    private class ListAdapter extends BaseAdapter 
    {
        private LayoutInflater inflater = LayoutInflater.from(ReActivity.this);
        
        /**
         * Row views are held in adapter fields and looked up again from convertView on every
         * getView call, so they are valid only within that call.
         */
        private LinearLayout re_re_btn;
        private TextView name_text, date_text, content_text, re_re_count;
        private ImageView re_img;
            
        public ListAdapter() 
        {
            // Replaces the inflater from the field initializer with one taken from the application
            // context.
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
 
        @Override
        public int getCount() 
        {
            // The row count follows json_array, so the list only changes when the array is
            // replaced and notifyDataSetChanged is called.
            return json_array.length();
        }
 
        @Override
        public Object getItem(int position) 
        {
            // Returns the position, not the row's JSON; rows read json_array directly.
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
        	// Recycled rows keep their old views; every text, image and listener below is set
        	// again for the new position.
        	if(convertView==null)
        		convertView = inflater.inflate(R.layout.re_item, parent, false);
        	
        	name_text = (TextView)convertView.findViewById(R.id.name_text);
        	content_text = (TextView)convertView.findViewById(R.id.content_text);
        	date_text = (TextView)convertView.findViewById(R.id.date_text);
        	re_re_count = (TextView)convertView.findViewById(R.id.re_re_count);
        	re_img = (ImageView)convertView.findViewById(R.id.re_img);
        	re_re_btn = (LinearLayout)convertView.findViewById(R.id.re_re_btn);
        	
        	try 
        	{	
        		name_text.setText(json_array.getJSONObject(position).getString("re_writer"));
        		content_text.setText(json_array.getJSONObject(position).getString("re_content"));
         		date_text.setText(json_array.getJSONObject(position).getString("re_creation"));
         		re_re_count.setText(json_array.getJSONObject(position).getString("re_re_count"));
        		
        		// An empty "re_img" hides the image; otherwise the value is appended to
        		// json_post.domain_url, so "a.jpg" loads domain_url + "a.jpg" via Picasso.
        		if(json_array.getJSONObject(position).getString("re_img").length() == 0)
        			re_img.setVisibility(View.GONE);
				else
				{
					re_img.setVisibility(View.VISIBLE);
        			Picasso.with(ReActivity.this).load(json_post.domain_url + json_array.getJSONObject(position).getString("re_img")).into(re_img);
        		}

        		//답글
        		re_re_btn.setTag(String.valueOf(position));
        		re_re_btn.setOnClickListener(new View.OnClickListener()
        		{
					@Override
					public void onClick(View v)
					{
						try
						{
							//intent
			        		Intent intent;
			        		intent = new Intent(ReActivity.this, REReActivity.class);
				    		intent.putExtra("index", _index);
				    		intent.putExtra("type", _type);
				    		// The row's whole JSON object goes along as a string, so REReActivity
				    		// gets the reply without another request.
				    		intent.putExtra("object", json_array.getJSONObject(Integer.parseInt(v.getTag().toString())).toString());
				    		startActivity(intent);
				    		overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
        		});
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
        	
            return convertView;
        }
	}
}
