/*
 * Settings screen that shows the app version, toggles push notifications, opens the notice screen
 * and starts an email to support. Push state lives in the private "PUSH" preferences as boolean
 * "push_yn" (default true) and is mirrored in push_btn's tag as "Y" or "N". onCreate copies the
 * stored value into the tag and icon; each tap flips the tag, icon and preference together, then
 * PushSet reports the change through json_post.AppPushSet on a worker thread.
 */
package com.ixvavan.quietwaters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends Activity implements View.OnClickListener
{
	JSON_POST json_post;
	
	SharedPreferences preference;
	
	CustomButton back_btn;
	LinearLayout setting_btn_01, setting_btn_02;
	TextView ver_text;
	ImageView push_btn;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting);
		
		//Json 통신
		json_post = new JSON_POST(this);
		
		// Missing key reads as true, so push counts as on until the user turns it off.
		preference = getSharedPreferences("PUSH", Activity.MODE_PRIVATE);
		
		//닫기
		back_btn = (CustomButton)findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		
		setting_btn_01 = (LinearLayout)findViewById(R.id.setting_btn_01);
		setting_btn_02 = (LinearLayout)findViewById(R.id.setting_btn_02);
		
		setting_btn_01.setOnClickListener(this);
		setting_btn_02.setOnClickListener(this);
		
		//버젼
		ver_text = (TextView)findViewById(R.id.ver_text);
		
		//푸시
		push_btn = (ImageView)findViewById(R.id.push_btn);
		push_btn.setOnClickListener(this);
		
		//true, false
		if(preference.getBoolean("push_yn", true))
		{
			// The tag, not the image, is the state that onClick reads to decide which way to
			// toggle.
			push_btn.setTag("Y");
			push_btn.setImageResource(R.drawable.push_on);
		}
		else
		{
			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);
		}
		
		InitView();
	}
	
	public void InitView()
	{
		//앱버젼
		PackageInfo pi;
		try
		{
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Shows versionName from the package's own info; a lookup failure leaves the version
			// text unchanged.
			ver_text.setText("현재 : " + pi.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.back_btn:
				onBackPressed();
				break;
			
			case R.id.push_btn:
				
				onPushSet(push_btn.getTag().toString());
				break;
				
			case R.id.setting_btn_01:
				//다음 엑티비티로 이동.
				Intent intent;
				intent = new Intent(this, NoticActivity.class);
				
				//액티비티 새로생성
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in_r, R.anim.activity_no_change);
				
				break;
				
			case R.id.setting_btn_02:
				
				EmailSend();
				break;
		}
	}
	
	 public void EmailSend()
	 {    
	        try
	        {
	            Intent i = new Intent(android.content.Intent.ACTION_SEND);    
	   
	            // Only the recipient and the MIME type are set, so subject and body are left to
	            // the chosen mail app.
	            String[] recipients = {"support@quietwaters.example"};
	   
	            i.setType("text/plain");    
	            i.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);   
	   
	            // With no app able to handle ACTION_SEND, startActivity throws; the catch below
	            // turns that into a dialog.
	            startActivity(i);    
	        }
	        catch(Exception e)
	        {
	        	Dialog("Email을 사용 불가능한 기기입니다.");
	        }
	    }
	 
	 public void onPushSet(String on_off)
	 {
		 // The argument is the current state, so "Y" switches push off and any other value
		 // switches it on.
		 if(on_off.equals("Y"))
		 {
			push_btn.setTag("N");
			push_btn.setImageResource(R.drawable.push_off);
			
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("push_yn", false);
			// commit writes the value synchronously, before PushSet starts its thread.
			editor.commit();
			
			//json
			PushSet();
		 }
		 else
		 {
			 push_btn.setTag("Y");
			 push_btn.setImageResource(R.drawable.push_on);
			 
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean("push_yn", true);
			editor.commit();
			
			//json
			PushSet();
		 }
	 }
	 
	 public void PushSet()
	 {
		 Thread thread = new Thread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	//푸시 설정 통신
					json_post.AppPushSet();
	            }
	        });
		 thread.start();
	 }
	
	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(R.anim.activity_no_change, R.anim.activity_out_l);
	}
	
	public void Dialog(String msg)
    {
    	//빌더 생성
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setMessage(msg).setPositiveButton("확인", null).show();
        else
        	new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("확인", null).show();
    }
}
