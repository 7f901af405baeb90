/*
 * Lets the user choose camera or gallery in a dialog, starts that picker for a result, and shows
 * the returned picture on the ImageView. The owning activity has to pass its onActivityResult
 * calls on to this class. A camera result is taken as the bitmap in the "data" extra; a gallery
 * result comes as a Uri that Decode reads at reduced size.
 */
package com.ixvavan.quietwaters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user take a photo or pick one from the gallery for a reply, and puts it on the given
 * ImageView as a bitmap.
 */
public class ImageSelectHelper
{
	/**
	 * Request codes that onActivityResult tells apart; a result under any other code sets no
	 * image.
	 */
	static final int REQUEST_CAMERA = 1001;
	static final int REQUEST_GALLERY = 1002;
	// A picked picture is scaled down by powers of two until its longer side is under this.
	static final int MAX_SIZE = 1024;

	Activity mActivity;
	ImageView mImageView;

	public ImageSelectHelper(Activity activity, ImageView image_view)
	{
		mActivity = activity;
		mImageView = image_view;
	}

	public void startSelectImage()
	{
		new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
				.setItems(new String[]{"카메라", "앨범"}, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Item 0 is the first label, the camera; any other item opens the gallery
						// picker.
						if(which == 0)
						{
							mActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							mActivity.startActivityForResult(intent, REQUEST_GALLERY);
						}
					}
				}).show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or empty result leaves the current image in place.
		if(resultCode != Activity.RESULT_OK || data == null) return;

		Bitmap bitmap = null;
		if(requestCode == REQUEST_CAMERA && data.getExtras() != null)
			bitmap = (Bitmap) data.getExtras().get("data");
		else if(requestCode == REQUEST_GALLERY && data.getData() != null)
			bitmap = Decode(data.getData());

		if(bitmap != null) mImageView.setImageBitmap(bitmap);
	}

	Bitmap Decode(Uri uri)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// First pass reads only the picture's size, without allocating its pixels.
			options.inJustDecodeBounds = true;
			InputStream in = mActivity.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			options.inSampleSize = 1;
			// Integer division: a 3000 by 2000 picture gives 3000 at 1, 1500 at 2 and 750 at 4, so
			// it decodes at 4, about 750 by 500.
			while(Math.max(options.outWidth, options.outHeight) / options.inSampleSize >= MAX_SIZE)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;

			in = mActivity.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A read error yields null, so onActivityResult leaves the image unchanged.
			return null;
		}
	}
}
