/*
 * Caches a row's icon and title views so that OptionAdapter avoids repeated lookups.
 */
package com.zallanor.camera;

import android.widget.ImageView;
import android.widget.TextView;

public class ResOptionItem {
	public ImageView OptionImgView = null;
	public TextView OptionTextView = null;
}
