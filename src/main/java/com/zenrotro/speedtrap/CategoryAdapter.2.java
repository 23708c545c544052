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

/**
 * Backs a list of category cards; rows are built from CategoryItem values supplied through
 * setItems.
 */
public class CategoryAdapter extends BaseAdapter
{
	private Context context;
	private List<CategoryItem> items;
	
	public CategoryAdapter(Context context)
	{
		this.context = context;
	}
	
	@Override
	public int getCount()
	{
		// With no list set yet the adapter reports zero rows, so getView is never asked for a
		// position.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * The list is held by reference, not copied; changing it afterwards needs another
	 * notifyDataSetChanged.
	 */
	public void setItems(List<CategoryItem> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		ViewHolder holder;
		// Only freshly inflated rows look up their child views; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null)
		{
			vi = LayoutInflater.from(context).inflate(R.layout.row_layout, parent, false);
			
			holder = new ViewHolder();
			holder.cardView = (CardView)vi.findViewById(R.id.card_view);
			holder.labelView = (TextView)vi.findViewById(R.id.rowlabel);
			holder.countView = (TextView)vi.findViewById(R.id.rowcount);
			holder.dateView = (TextView)vi.findViewById(R.id.rowdate);
			holder.icon = (ImageView)vi.findViewById(R.id.rowimage);
			
			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)vi.getTag();
		}
		
		CategoryItem item = items.get(position);
		// A null entry leaves the recycled row showing whatever item it last displayed.
		if (item != null)
		{
			holder.labelView.setText(item.getLabel());
			// Locale.ENGLISH keeps the count in ASCII digits whatever the device locale.
			holder.countView.setText(String.format(Locale.ENGLISH, "%d", item.getCount()));
			holder.dateView.setText(item.getDate());
			holder.icon.setImageResource(item.getIconRes());
		}

		return vi;
	}
	
	private class ViewHolder
	{
		CardView cardView;
		TextView labelView;
		TextView countView;
		TextView dateView;
		ImageView icon;
	}
}
