/*
 * Sets a status label's text and translucent background color from an upload flag and a count of
 * sources.
 */
package app.images;

import android.content.Context;
import android.widget.TextView;

import com.galmelin.nearbyphotos.R;

import java.util.Locale;

public abstract class StatusStyler {
	/**
	 * An upload in progress overrides the count and leaves the text color unchanged. Otherwise 0
	 * shows red with white text, and 1 or more shows yellow with black text, so 5 shows "5
	 * Sources". The 0x99 alpha keeps each background semi-transparent.
	 */
	public static void applyStyle(Context context, TextView txt, int num, boolean isUploading) {
        if (isUploading) {
            txt.setText(context.getString(R.string.status_label_posting));
            txt.setBackgroundColor(0x9900DD22);
        } else {
            if (num == 0) {
                txt.setText(context.getString(R.string.status_label_no_constellation));
                txt.setBackgroundColor(0x99DD0022);
                txt.setTextColor(0xFFFFFFFF);
             }else if (1 == num) {
                txt.setText(context.getString(R.string.status_label_one_constellation));
                txt.setBackgroundColor(0x99DDDD22);
                txt.setTextColor(0xFF000000);
            } else {
                txt.setText(String.format(Locale.US, "%d Sources", num));
                txt.setBackgroundColor(0x99DDDD22);
                txt.setTextColor(0xFF000000);
            }
        }

	}
}
