// Stand-in: android.support.v7.widget.GridLayout (the support library's grid layout), which no
// registry serves; the framework's own GridLayout under that name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Reads android: attributes, unlike the support library's app:columnCount and related attributes.
 */
public class GridLayout extends android.widget.GridLayout {
	public GridLayout(Context context) {
		super(context);
	}

	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
