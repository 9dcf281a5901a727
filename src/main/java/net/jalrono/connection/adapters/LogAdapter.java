/*
 * Holds its own copy of log entries in a LinkedList and binds each one to a text row colored by
 * level. setItems replaces the contents, and a null list just clears them. addItem appends at the
 * end and removeItem deletes one entry, and each reports only the affected position to
 * RecyclerView.
 */
package net.jalrono.connection.adapters;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;

import net.jalrono.connection.models.LogItem;
import net.jalrono.free.R;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogItemVH> {
	private final LinkedList<LogItem> items = new LinkedList<>();

	@NonNull
	@Override
	public LogItemVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.view_log_item, parent, false);
		return new LogItemVH(view);
	}

	@Override
	public void onBindViewHolder(@NonNull LogItemVH vh, int position) {
		vh.bind(items.get(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setItems(LinkedList<LogItem> items) {
		this.items.clear();
		if (items != null) {
			// addAll copies the elements, so later changes to the caller's list do not reach the
			// adapter unless it is notified.
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void removeItem(LogItem item) {
		// indexOf finds the first entry equal to the given item; if the item is not present,
		// nothing changes and no notification is sent.
		int position = items.indexOf(item);
		if (position != -1) {
			items.remove(position);
			notifyItemRemoved(position);
		}
	}

	public void addItem(LogItem item) {
		items.add(item);
		notifyItemInserted(items.size() - 1);
	}

	static class LogItemVH extends RecyclerView.ViewHolder {
		private TextView textView;

		private LogItemVH(View view) {
			super(view);
			textView = view.findViewById(R.id.textView);
		}

		private void bind(LogItem item) {
			// Level 1 shows as yellow and level 2 as red; any other level uses a partly
			// transparent white.
			switch (item.level) {
				case 1:
					textView.setTextColor(Color.YELLOW);
					break;
				case 2:
					textView.setTextColor(Color.RED);
					break;
				default:
					textView.setTextColor(0xb3ffffff);
					break;
			}
			textView.setText(item.toString());
		}
	}
}
