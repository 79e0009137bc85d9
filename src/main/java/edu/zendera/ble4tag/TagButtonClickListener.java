package edu.zendera.ble4tag;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;

/**
 * Request codes 1, 2 and 3 tell camera, device gallery and built-in picture results apart in the
 * activity's onActivityResult.
 */
class TagButtonClickListener implements View.OnClickListener {

	final TagActivity activity; 
	
	TagButtonClickListener(TagActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		// Handler when the "Message" ImageButton is clicked.
		// Clear message.
		
		switch(view.getId()) {
		case R.id.ibtn_message:
			activity.clearTag(activity.tagId);
			break;
		// Handler when the "Camera" ImageButton is clicked.
		// Take a photo and save.
		case R.id.ibtn_takePhoto:
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Skipped when no app can handle image capture, which would otherwise throw
			// ActivityNotFoundException.
			if (intentCamera.resolveActivity(activity.getPackageManager()) != null) {
				// The photo goes to one fixed file on external storage, so each capture overwrites
				// the previous one.
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						Environment.getExternalStorageDirectory() + File.separator + "img_temp.png")));
				activity.startActivityForResult(intentCamera, 1);
			}
			break;
		// Handler when the "Photo Gallery" ImageButton is clicked.
		// Pick a photo from the photo gallery.
		case R.id.ibtn_photoGallery:
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, 2);
			break;
		// Handler when the "Public Gallery" ImageButton is clicked.
		// Pick a photo from the public gallery.
		case R.id.ibtn_picGallery:
			Intent intentGallery = new Intent(activity.getBaseContext(), DefaultPictureActivity.class);
			activity.startActivityForResult(intentGallery, 3);
			break;
		}
	}
}
