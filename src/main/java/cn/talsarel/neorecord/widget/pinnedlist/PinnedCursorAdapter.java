/*
 * Declares an abstract CursorAdapter that passes both constructors straight to CursorAdapter. It
 * leaves bindView, newView and getTitles for subclasses to supply. getTitles hands back a map from
 * String keys to Integer values, and nothing in this class reads that map.
 */
package cn.talsarel.neorecord.widget.pinnedlist;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import java.util.HashMap;

public abstract class PinnedCursorAdapter extends CursorAdapter {
	public PinnedCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	public PinnedCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public abstract HashMap<String, Integer> getTitles();

	@Override
	public abstract void bindView(View view, Context context, Cursor cursor);

	@Override
	public abstract View newView(Context context, Cursor cursor, ViewGroup parent);
}
