/*
 * Maps each seek bar position to a tag setting, then shows the matching icon, stores the value in
 * tagStore and broadcasts it. fromUser is not checked, so progress set from code is stored and
 * broadcast too.
 */
package edu.zendera.ble4tag;

import android.widget.SeekBar;

class TagSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final TagActivity activity; 
	
	TagSeekBarListener(TagActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		// Sample rate positions 0 to 3 map to 1, 2, 3 and 5.
		case R.id.sbar_sample_rate:
			switch (progress) {
			case 0:
				activity.setSampleRateIcon(1);
				activity.tagStore.setSampleRate(activity.tagId, 1);
				activity.broadcastSampleRate(activity.tagId, 1);
				break;
			case 1:
				activity.setSampleRateIcon(2);
				activity.tagStore.setSampleRate(activity.tagId, 2);
				activity.broadcastSampleRate(activity.tagId, 2);
				break;
			case 2:
				activity.setSampleRateIcon(3);
				activity.tagStore.setSampleRate(activity.tagId, 3);
				activity.broadcastSampleRate(activity.tagId, 3);
				break;
			// The last position jumps to 5 rather than continuing to 4.
			case 3:
				activity.setSampleRateIcon(5);
				activity.tagStore.setSampleRate(activity.tagId, 5);
				activity.broadcastSampleRate(activity.tagId, 5);
				break;
			// Positions outside the mapped range leave the icon, the stored value and the service
			// unchanged; the other bars below do the same.
			default:
				break;
			}
			break;
		// Sound positions 0 to 3 map to volumes 0.0, 0.25, 0.5 and 1.0.
		case R.id.sbar_sound:
			switch (progress) {
			case 0:
				activity.setSoundIcon(0.0);
				activity.tagStore.setSound(activity.tagId, 0.0);
				activity.broadcastSound(activity.tagId, 0.0);
				break;
			case 1:
				activity.setSoundIcon(0.25);
				activity.tagStore.setSound(activity.tagId, 0.25);
				activity.broadcastSound(activity.tagId, 0.25);
				break;
			case 2:
				activity.setSoundIcon(0.5);
				activity.tagStore.setSound(activity.tagId, 0.5);
				activity.broadcastSound(activity.tagId, 0.5);
				break;
			case 3:
				activity.setSoundIcon(1.0);
				activity.tagStore.setSound(activity.tagId, 1.0);
				activity.broadcastSound(activity.tagId, 1.0);
				break;
			default:
				break;
			}
			break;
		// The vibration bar has two positions: 0 turns vibration off and 1 turns it on.
		case R.id.sbar_vibration:
			switch (progress) {
			case 0:
				activity.setVibrationIcon(false);
				activity.tagStore.setVibration(activity.tagId, false);
				activity.broadcastVibration(activity.tagId, false);
				break;
			case 1:
				activity.setVibrationIcon(true);
				activity.tagStore.setVibration(activity.tagId, true);
				activity.broadcastVibration(activity.tagId, true);
				break;
			default:
				break;
			}
			break;
		// Distance positions 0 to 4 map to thresholds from -60 down to -120 in steps of 15, for
		// example position 2 to -90.
		case R.id.sbar_distance:
			switch (progress) {
			case 0:
				activity.setDistanceIcon(-60);
				activity.tagStore.setDistance(activity.tagId, -60);
				activity.broadcastDistance(activity.tagId, -60);
				break;
			case 1:
				activity.setDistanceIcon(-75);
				activity.tagStore.setDistance(activity.tagId, -75);
				activity.broadcastDistance(activity.tagId, -75);
				break;
			case 2:
				activity.setDistanceIcon(-90);
				activity.tagStore.setDistance(activity.tagId, -90);
				activity.broadcastDistance(activity.tagId, -90);
				break;
			case 3:
				activity.setDistanceIcon(-105);
				activity.tagStore.setDistance(activity.tagId, -105);
				activity.broadcastDistance(activity.tagId, -105);
				break;
			case 4:
				activity.setDistanceIcon(-120);
				activity.tagStore.setDistance(activity.tagId, -120);
				activity.broadcastDistance(activity.tagId, -120);
				break;
			default:
				break;
			}
			break;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}	
}
