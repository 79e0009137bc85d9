/*
 * Shows up to four tags on a map screen, raising each tag's icon higher the stronger its signal
 * is. On resume, every icon is hidden and given its picture: a saved file from app storage, or a
 * bundled default. A MapLayoutRunnable is then posted to run after 500 ms. A MapStatusReceiver
 * registered through registerStatusReceiver gets the status broadcasts, and the receiver is
 * unregistered in onPause. The size fields mapHeight, tagIconSize, tagSlotWidth and both margins
 * are only read here, so they must hold real pixel values before loadTagPictures or updateTag run.
 */
package edu.zendera.ble4tag;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

public class MapActivity extends Activity {
	/* Configuration constants. */
    
    /* Signal strength range to bottom margin fitting. */
    final double BEST_SIGNAL_STRENGTH = -45.0;
    /**
     * Signals at or above -45 take nearBottomMargin, and those at or below -127.5 take
     * farBottomMargin; values between are scaled linearly.
     */
    final double WORST_SIGNAL_STRENGTH = -127.5;
    
    /* Multiplier applied to the tag icon size. */
    final double ICON_GAP_MULTIPLIER = 1.3;
    
    /* Objects for tag status broadcast. */
    private Runnable statusRequest;
    /**
     * Null whenever no receiver is held, so unregisterStatusReceiver can be called on every pause
     * without unregistering twice.
     */
    private MapStatusReceiver tagStatusReceiver = null; 

    /* Map size, measured once it is laid out. */
    int mapWidth;
    
    int mapHeight;
    int tagIconSize;
    /**
     * Horizontal spacing between tags: tag n is centred at n * tagSlotWidth from the left edge.
     */
    int tagSlotWidth;
    int nearBottomMargin;
    int farBottomMargin;
    
    /**
     * Indexed by tag_id - 1, so valid tag ids are 1 to 4; any other id throws
     * ArrayIndexOutOfBoundsException.
     */
    private ImageView tag_images[];
    FrameLayout mapLayout;
    
    
    /* Get the user interface views. */
    private void initViews() {
    	mapLayout = (FrameLayout) findViewById(R.id.map_layout);
    	
    	tag_images = new ImageView[4];
    	tag_images[0] = (ImageView) findViewById(R.id.imageTag1);
    	tag_images[1] = (ImageView) findViewById(R.id.imageTag2);
    	tag_images[2] = (ImageView) findViewById(R.id.imageTag3);
    	tag_images[3] = (ImageView) findViewById(R.id.imageTag4);
	}
    
    /* Request a tag status by broadcast. */
    final void requestTagStatus(int tag_id) {
    	// The action string and the TAG_ID extra key are the whole contract with whatever listens
    	// for the request.
    	Intent intentBroadcast = new Intent("REQUEST_TAG_STATUS");
  	  	intentBroadcast.putExtra("TAG_ID", tag_id);
  	  	sendBroadcast(intentBroadcast);
    }
    
    /* Update a tag. */
    final void updateTag(int tag_id, int signal, int type) {
    	int bottomMargin;
    	
    	// Example: near 100, far 500, signal -86 gives delta 41, ratio 41 / 82.5 = 0.497, so (int)
    	// (0.497 * 400) + 100 = 298 pixels from the bottom.
    	if (signal >= BEST_SIGNAL_STRENGTH) {
    		bottomMargin = nearBottomMargin;
    	} else if (signal <= WORST_SIGNAL_STRENGTH) {
    		bottomMargin = farBottomMargin;
    	} else {
    		int cutoutHeight = farBottomMargin - nearBottomMargin;
            double signalDelta = BEST_SIGNAL_STRENGTH - signal;
            double signalFullScale = BEST_SIGNAL_STRENGTH - WORST_SIGNAL_STRENGTH;
            bottomMargin = (int) ((signalDelta / signalFullScale) * cutoutHeight) + nearBottomMargin;
    	}
    	
    	// Only a lost tag is greyed; any other status shows it in colour again.
    	tag_images[tag_id - 1].clearColorFilter();
    	// Type 0 hides the icon and returns before any layout change. Types 1 and 2 set a
    	// background, and 3 marks the tag lost. Any other value keeps the previous background but
    	// is still repositioned.
    	switch(type) {
    	case 1:
    		tag_images[tag_id - 1].setBackground(getResources().getDrawable(android.R.color.transparent));
    		break;
    	case 2:
    		tag_images[tag_id - 1].setBackground(getResources().getDrawable(R.drawable.map_tag_out_of_range));
    		break;
    	case 3:
    		// A lost tag ignores the signal and is pinned half an icon below the map's top.
    		bottomMargin = mapHeight - tagIconSize / 2;
    		
    		/* Set saturation to zero. */
    		ColorMatrix matrix = new ColorMatrix();
    		matrix.setSaturation(0);
    		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
    		tag_images[tag_id - 1].setColorFilter(filter);
    		tag_images[tag_id - 1].setBackground(getResources().getDrawable(R.drawable.map_tag_lost));
    		break;
    	case 0:
    		tag_images[tag_id - 1].setVisibility(View.INVISIBLE);
    		return;
    	default:
			break;	
    	}
    	
    	FrameLayout.LayoutParams layoutParams;
    	// The box is the icon scaled by 1.3 but capped at the slot width, so adjacent boxes never
    	// overlap. For example, icon 80 gives 104; with slot 90 the box is 90. Half the box is
    	// subtracted from both margins so the icon is centred on its slot point and on
    	// bottomMargin.
    	if ((tagIconSize * ICON_GAP_MULTIPLIER) > tagSlotWidth){
    		layoutParams = new FrameLayout.LayoutParams(tagSlotWidth, tagSlotWidth);
    		layoutParams.leftMargin = (tag_id * tagSlotWidth) - tagSlotWidth / 2;
        	layoutParams.bottomMargin = bottomMargin - tagSlotWidth / 2;
    	}else{
    		layoutParams = new FrameLayout.LayoutParams((int)(tagIconSize * ICON_GAP_MULTIPLIER), (int)(tagIconSize * ICON_GAP_MULTIPLIER));
    		layoutParams.leftMargin = (int) ( (tag_id * tagSlotWidth) - ((tagIconSize * ICON_GAP_MULTIPLIER) / 2));
        	layoutParams.bottomMargin = (int) ( bottomMargin - ((tagIconSize * ICON_GAP_MULTIPLIER) / 2));
    	}
    	layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;	
    	tag_images[tag_id - 1].setLayoutParams(layoutParams);
    	tag_images[tag_id - 1].setVisibility(View.VISIBLE);
    }
    
    /* Load the saved tag pictures, falling back to the default pictures. */
    private void loadTagPictures() {
        
		for (int i = 0; i < 4; i++) {
			FileInputStream raw_fis = null;
			Bitmap raw_bitmap = null;

			try {
				// Files are pic_tag1.png to pic_tag4.png in the app's private storage. A missing
				// file throws FileNotFoundException, which the catch below absorbs.
				raw_fis = openFileInput("pic_tag" + (i + 1) + ".png");

				// An empty file is not decoded. decodeStream returns null for unreadable data, and
				// either case leaves raw_bitmap null for the fallback.
				if (raw_fis != null
						&& raw_fis.available() > 0) {
					raw_bitmap = BitmapFactory.decodeStream(raw_fis);
				}
				if (raw_fis != null) raw_fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs even after an exception, so each slot always gets a picture, the bundled
				// default when nothing was loaded.
				if (raw_bitmap == null) {
					switch (i+1) {
					case 1:
						raw_bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.default_picture_1);
						break;
					case 2:
						raw_bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.default_picture_2);
						break;
					case 3:
						raw_bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.default_picture_3);
						break;
					case 4:
						raw_bitmap = BitmapFactory.decodeResource(
								getResources(), R.drawable.default_picture_4);
						break;
					default:
						break;
					}
				} 
				FrameLayout.LayoutParams layoutParams;
				if ((tagIconSize * ICON_GAP_MULTIPLIER) > tagSlotWidth) {
					layoutParams = new FrameLayout.LayoutParams(tagSlotWidth,
							tagSlotWidth);
				} else {
					layoutParams = new FrameLayout.LayoutParams(
							(int) (tagIconSize * ICON_GAP_MULTIPLIER),
							(int) (tagIconSize * ICON_GAP_MULTIPLIER));
				}
				layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
				// A placeholder position only; the icon stays invisible until updateTag places and
				// shows it.
				layoutParams.leftMargin = tagSlotWidth;
				tag_images[i].setLayoutParams(layoutParams);
				tag_images[i].setImageBitmap(raw_bitmap);
				tag_images[i].setVisibility(View.INVISIBLE);
			}
		}
    }
    
    /* Register broadcast receiver to receive updates so that it can map them out. */
    final void registerStatusReceiver() {
    	try {
    		// The receiver is kept in tagStatusReceiver so that onPause can unregister it; any
    		// failure while registering is swallowed.
    		IntentFilter statusFilter = new IntentFilter("UPDATE_TAG_STATUS");
			tagStatusReceiver = new MapStatusReceiver(this);
	    	registerReceiver(tagStatusReceiver, statusFilter);
		} catch (Exception e) {
			
		}
    }
    
    /* Unregister the broadcast receiver. */
    private void unregisterStatusReceiver() {
        if (tagStatusReceiver != null) {
            unregisterReceiver(tagStatusReceiver);
            tagStatusReceiver = null;
        }
    }

    /* Set up the action bar for this layout. */
    private void setupActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.map_actionbar);
        // A transparent icon hides the home logo while the up arrow stays active.
        getActionBar().setIcon(android.R.color.transparent);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        setupActionBar();
        // Must follow setContentView, because findViewById only finds views in the inflated
        // layout.
        initViews();
    }
    
    /* Close this activity when the home button is pressed. */
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
			
		default:
			
			return super.onOptionsItemSelected(menuItem);
		}
	}

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Stops status updates from reaching the views while the activity is paused.
        unregisterStatusReceiver();
    }
    
    @Override
    public void onResume() {
        super.onResume();

        /* Start with all tags hidden. */
        tag_images[0].setVisibility(View.INVISIBLE);
        tag_images[1].setVisibility(View.INVISIBLE);
        tag_images[2].setVisibility(View.INVISIBLE);
        tag_images[3].setVisibility(View.INVISIBLE);
        
        loadTagPictures();
        statusRequest = new MapLayoutRunnable(this);
        // The Handler is created on the main thread, so the runnable runs there; each resume posts
        // a fresh one.
        new Handler().postDelayed(statusRequest, 500);
    }
}
