package com.android.internal.util;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Looks up selected text: a web search, a Baike (encyclopedia) entry or a translation, in a new
 * task. The selection's place on screen (x, y) goes with it as the intent's source bounds.
 */
public class SearchHelper {
	public static final int TYPE_WEB_SEARCH = 2;
	public static final int TYPE_BAIKE = 3;
	public static final int TYPE_TRANSLATOR = 4;
	private static final String BAIKE_URL = "https://baike.baidu.com/item/";
	private static final String TRANSLATOR_URL = "https://fanyi.baidu.com/#auto/zh/";

	public static void startSearch(Context context, String text, int x, int y, int type) {
		Intent intent;
		if (type == TYPE_WEB_SEARCH) {
			intent = new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, text);
		} else if (type == TYPE_BAIKE || type == TYPE_TRANSLATOR) {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse((type == TYPE_BAIKE ? BAIKE_URL : TRANSLATOR_URL) + Uri.encode(text)));
		} else {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setSourceBounds(new Rect(x, y, x, y));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// nothing on the device handles it: the selection just ends
		}
	}
}
