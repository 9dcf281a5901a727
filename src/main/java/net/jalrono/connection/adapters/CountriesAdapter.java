/*
 * Lists countries followed by one trailing "full version" row. Each item's PresentationModel type
 * doubles as its view type: 0 for a country and 1 for the full version row. setItems rebuilds the
 * list, and updateItems sets one country's connection state and resets the others. Row clicks go
 * to the OnItemClickListener, which must be set before any row can be clicked.
 */
package net.jalrono.connection.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.base.items.PresentationModel;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.models.Country;
import net.jalrono.free.R;

public class CountriesAdapter extends RecyclerView.Adapter {
	private final List<PresentationModel> items = new ArrayList<>();
	private OnItemClickListener onItemClickListener;

	public interface OnItemClickListener {
		void onCountryClick(Country country);

		void onFullVersionClick();
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType) {
			case 0:
				View countryView = inflater.inflate(R.layout.view_country, parent, false);
				final CountryVH countryVH = new CountryVH(countryView);
				countryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read at click time because holders are recycled;
						// NO_POSITION means the row is being removed or re-laid out, and the click
						// is ignored.
						int position = countryVH.getAdapterPosition();
						if (position == RecyclerView.NO_POSITION) return;

						PresentationModel presentationModel = items.get(position);
						// The type check guards the cast, even though only country rows get this
						// listener.
						if (presentationModel.type == 0) {
							Country country = ((CountryPM) presentationModel).country;
							onItemClickListener.onCountryClick(country);
						}
					}
				});
				viewHolder = countryVH;
				break;
			case 1:
				View fullVersionView = inflater.inflate(R.layout.view_full_version, parent, false);
				FullVersionVH fullVersionVH = new FullVersionVH(fullVersionView);
				fullVersionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClickListener.onFullVersionClick();
					}
				});
				viewHolder = fullVersionVH;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
		PresentationModel pm = items.get(i);
		// The full version row has no data, so only country rows need binding.
		if (pm.type == 0) {
			CountryPM countryPM = (CountryPM) pm;
			CountryVH countryVH = (CountryVH) holder;
			countryVH.bind(countryPM);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Each model's type value is one of the view types handled by onCreateViewHolder (0 or 1).
		return items.get(position).type;
	}

	public void setItems(List<Country> items) {
		this.items.clear();

		for (int i = 0; i < items.size(); i++) {
			Country country = items.get(i);
			// A divider goes under every country except the last one: with three countries,
			// positions 0 and 1 show it and position 2 does not.
			this.items.add(new CountryPM(country, i != items.size() - 1));
		}

		// The full version row always comes last, so the count is the number of countries plus
		// one; an empty list yields just that row.
		this.items.add(new FullVersionPM());
		notifyDataSetChanged();
	}

	/**
	 * A row is matched by equal country codes, so country and its code must be non-null. For
	 * example, updating "A" to CONNECTING sets that row to CONNECTING; any other row not already
	 * DISCONNECTED is reset and redrawn; rows already DISCONNECTED are left alone.
	 */
	public void updateItems(Country country, ConnectionManager.State state) {
		for (int i = 0; i < items.size(); i++) {
			PresentationModel pm = items.get(i);
			if (pm.type == 0) {
				CountryPM countryPM = (CountryPM) pm;
				if (country.code.equals(countryPM.country.code)) {
					countryPM.state = state;
					notifyItemChanged(i);
				} else {
					// Redrawing only rows whose state really changes avoids rebinding the whole
					// list on each update.
					if (countryPM.state != ConnectionManager.State.DISCONNECTED) {
						countryPM.state = ConnectionManager.State.DISCONNECTED;
						notifyItemChanged(i);
					}
				}
			}
		}
	}

	private static class CountryVH extends RecyclerView.ViewHolder {
		private View progressBar;
		private View checkImageView;
		private ImageView flagImageView;
		private TextView nameTextView;
		private View dividerView;

		private CountryVH(View itemView) {
			super(itemView);
			progressBar = itemView.findViewById(R.id.progressBar);
			checkImageView = itemView.findViewById(R.id.checkImageView);
			flagImageView = itemView.findViewById(R.id.flagImageView);
			nameTextView = itemView.findViewById(R.id.nameTextView);
			dividerView = itemView.findViewById(R.id.dividerView);
		}

		private void bind(CountryPM countryPM) {
			// INVISIBLE keeps the space of the check mark and spinner so names stay aligned, while
			// the divider uses GONE and frees its space.
			checkImageView.setVisibility(countryPM.state == ConnectionManager.State.CONNECTED ? View.VISIBLE : View.INVISIBLE);
			progressBar.setVisibility(countryPM.state == ConnectionManager.State.CONNECTING || countryPM.state == ConnectionManager.State.DISCONNECTING ? View.VISIBLE : View.INVISIBLE);
			flagImageView.setImageBitmap(countryPM.country.getFlag(itemView.getContext()));
			nameTextView.setText(countryPM.country.getName(itemView.getContext()));
			dividerView.setVisibility(countryPM.showDivider ? View.VISIBLE : View.GONE);
		}
	}

	private static class CountryPM extends PresentationModel {
		private final Country country;
		private final boolean showDivider;
		/**
		 * The state is mutable and starts as DISCONNECTED; each setItems call builds fresh models,
		 * so all earlier states are lost until updateItems runs again.
		 */
		private ConnectionManager.State state;

		private CountryPM(Country country, boolean showDivider) {
			super(0);
			this.country = country;
			this.showDivider = showDivider;
			this.state = ConnectionManager.State.DISCONNECTED;
		}
	}

	private static class FullVersionVH extends RecyclerView.ViewHolder {
		private FullVersionVH(View itemView) {
			super(itemView);
		}
	}

	private static class FullVersionPM extends PresentationModel {
		private FullVersionPM() {
			super(1);
		}
	}
}
