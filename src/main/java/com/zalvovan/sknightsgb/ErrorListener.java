/*
 * Media player error listener that handles nothing: onError returns false for every error.
 */
package com.zalvovan.sknightsgb;

import android.media.MediaPlayer;

class ErrorListener implements MediaPlayer.OnErrorListener {

	public ErrorListener() {}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		return false;
	}
}
