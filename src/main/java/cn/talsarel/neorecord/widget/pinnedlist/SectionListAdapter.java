/*
 * Wraps a PinnedCursorAdapter and passes its row data through unchanged, adding section
 * bookkeeping on top. Whenever the wrapped adapter reports a change, updateSections rebuilds the
 * sorted titles and each section's start position. The pinned header list and getView read those
 * lists by row position.
 */
package cn.talsarel.neorecord.widget.pinnedlist;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.talsarel.yiqian.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Shows the rows of a PinnedCursorAdapter grouped in date sections. getTitles() gives the row
 * count of each "yyyy.MM.dd" title; the rows come newest first, so the titles are taken in
 * descending order. A row's R.id.text_section is shown only on the first row of its section.
 */
public class SectionListAdapter extends BaseAdapter {

	private PinnedCursorAdapter linkedAdapter;
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<Integer> starts = new ArrayList<Integer>();

	public SectionListAdapter(LayoutInflater inflater, PinnedCursorAdapter linkedAdapter) {
		this.linkedAdapter = linkedAdapter;
		updateSections();
		// Sections are rebuilt before this adapter notifies its own observers, so a list redrawn
		// on that notification already sees the new titles.
		linkedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				updateSections();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				updateSections();
				notifyDataSetInvalidated();
			}
		});
	}

	private void updateSections() {
		HashMap<String, Integer> counts = linkedAdapter.getTitles();
		titles = new ArrayList<String>(counts.keySet());
		Collections.sort(titles, Collections.reverseOrder());
		starts = new ArrayList<Integer>();
		int start = 0;
		for (String title : titles) {
			// Starts are running sums of the counts: counts of 2 and 3 for the first two titles
			// give starts 0 and 2.
			starts.add(start);
			start += counts.get(title);
		}
	}

	private int getSection(int position) {
		int section = 0;
		// Walks forward to the last section whose start is at or before position. With starts 0
		// and 2, position 3 gives section 1 and position 1 gives section 0.
		while (section + 1 < starts.size() && starts.get(section + 1) <= position) {
			section++;
		}
		return section;
	}

	public String getSectionTitle(int position) {
		return titles.isEmpty() ? "" : titles.get(getSection(position));
	}

	public boolean isLastInSection(int position) {
		int next = getSection(position) + 1;
		// With starts 0 and 2, position 1 is last in section 0. The final section never reports a
		// last row because it has no next start.
		return next < starts.size() && starts.get(next) == position + 1;
	}

	private boolean isFirstInSection(int position) {
		return starts.contains(position);
	}

	@Override
	public int getCount() {
		return linkedAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return linkedAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return linkedAdapter.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return linkedAdapter.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = linkedAdapter.getView(position, convertView, parent);
		View section = view.findViewById(R.id.text_section);
		if (section != null) {
			// Set both ways, because a recycled convertView may carry the other state.
			section.setVisibility(isFirstInSection(position) ? View.VISIBLE : View.GONE);
		}
		return view;
	}
}
