/*
 * Callback through which a ScrollViewExt reports new and previous scroll offsets.
 */
package il.co.altenia.ernmobileapp.Interfaces;

import il.co.altenia.ernmobileapp.ScrollViewExt;

public interface ScrollViewListener {

	void onScrollChanged(ScrollViewExt scrollView,
			int x, int y, int oldx, int oldy);
}
