/*
 * List adapter that shows category rows from a list, where a null list counts as empty. setItems
 * swaps the list and notifies observers. getView inflates row_layout only when no recycled view is
 * given, and caches the row's child views in a ViewHolder stored as the view's tag.
 */
package com.zenrotro.speedtrap;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class CategoryAdapter extends BaseAdapter {

	private List<CategoryItem> items;
	private Context context;

	public CategoryAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so the list view asks for no row views before data
		// arrives.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return items != null ? items.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		// Row ids are positions, so an id does not follow its item when the list changes.
		return index;
	}

	public void setItems(List<CategoryItem> trapList) {
		items = trapList;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.row_layout, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.cardView = rowView.findViewById(R.id.card_view);
			viewHolder.labelView = rowView.findViewById(R.id.rowlabel);
			viewHolder.countView = rowView.findViewById(R.id.rowcount);
			viewHolder.dateView = rowView.findViewById(R.id.rowdate);
			viewHolder.icon = rowView.findViewById(R.id.rowimage);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)rowView.getTag();
		}
		// A null entry leaves a recycled row showing its previous contents.
		CategoryItem item = items.get(position);
		if (item != null) {
			viewHolder.labelView.setText(item.getLabel());
			// The count is formatted with an English locale so its digits do not depend on the
			// device locale; for example, 42 shows as "42".
			viewHolder.countView.setText(String.format(Locale.ENGLISH,"%d", item.getCount()));
			viewHolder.dateView.setText(item.getDate());
			viewHolder.icon.setImageResource(item.getIconRes());
		}
		return rowView;
	}

	private class ViewHolder {
		CardView cardView;
		TextView labelView;
		TextView countView;
		TextView dateView;
		ImageView icon;
	}
}
