/*
 * Shows the app-wide country list as tappable rows. The adapter keeps no rows of its own: both the
 * item count and binding read AppController.countryList at the moment they are called. A tap
 * passes the bound Country to the listener from setListener. Changes to that shared list appear
 * only after a notify call on this adapter.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.R;
import com.lantafen.app.AppController;

import model.Country;

/**
 * Single-choice country list with flag and name. The rows are the global
 * AppController.countryList; tapping one reports that country.
 */
public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.CountryViewHolder> {

    /**
     * Must be set before any row is tapped, because onCountryClick calls it directly.
     */
    private OnCountryClickListener listener;

    public CountryListAdapter() {
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CountryViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_country_list,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        Country country = AppController.countryList.get(position);
        // A country without a flag has a null key, which the cache maps to no drawable.
        holder.flag.setImageDrawable(AppController.drawableCache.get(country.getFlagKey()));
        holder.name.setText(country.getName());

        // Set again on every bind so that a recycled row reports the country it now shows, not one
        // it showed earlier.
        holder.itemView.setOnClickListener(v -> onCountryClick(country, v));
    }

    private void onCountryClick(Country country, View v) {
        listener.onCountryClick(country);
    }

    @Override
    public int getItemCount() {
        return AppController.countryList.size();
    }

    public void setListener(OnCountryClickListener listener) {
        this.listener = listener;
    }

    public interface OnCountryClickListener {
        void onCountryClick(Country country);
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {

        ImageView flag;
        TextView name;

        CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.flag);
            name = itemView.findViewById(R.id.name);
        }
    }
}
