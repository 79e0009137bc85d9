/*
 * Feeds a grid or list with one ImageView per entry of an array of drawable resource ids. getCount
 * is the array length, and getView shows the resource at the requested position, scaled to fit.
 */
package edu.zendera.ble4tag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
    private Context context;
    private Integer[] images;

    public ImageAdapter(Context context, Integer[] images){
		this.context = context;
		this.images = images;
	}
    
	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ImageView ivPhoto;

        // Reuses the recycled view when one is passed in and builds a new ImageView only
        // otherwise; the cast relies on recycled views having come from this adapter.
        if (convertView == null) {
            ivPhoto = new ImageView(context);
            ivPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } 
        else {
            ivPhoto = (ImageView) convertView;
        }

        ivPhoto.setImageResource(images[position]);  
        return ivPhoto;
	}
}
