/*
 * Lists every country in the shared AppController.countryList with its cached flag and name, and
 * lets the user tick or untick each one. Selection is stored on the Country objects themselves, so
 * it lives in the shared list rather than in the adapter. A tap flips that flag and updates the
 * row's check icon at once, without notifying the adapter.
 */
package adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.R;
import com.lantafen.app.AppController;

import model.Country;

public class CountriesAdapter extends RecyclerView.Adapter<CountriesAdapter.CountryViewHolder> {

    /**
     * Loaded once and shown on every selected row; setting a null drawable clears the mark.
     */
    private final Drawable checkedIcon;

    public CountriesAdapter(Activity activity) {
        checkedIcon = ContextCompat.getDrawable(activity, R.drawable.icon_accept);
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CountryViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_countries,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        // The position indexes the shared static list directly with no copy, so that list must not
        // change size without a notify call.
        Country country = AppController.countryList.get(position);
        holder.flag.setImageDrawable(AppController.drawableCache.get(country.getFlagKey()));
        holder.name.setText(country.getName());

        // Both paths set the icon, so a reused holder does not keep a tick from another country.
        if (country.isSelected()){
            holder.checked.setImageDrawable(checkedIcon);
        } else {
            holder.checked.setImageDrawable(null);
        }

        holder.itemView.setOnClickListener(v -> onCountryClick(country, holder, v));
    }

    /**
     * Writes the new state to the model as well as the view, so a later rebind draws the same icon
     * that is set here.
     */
    private void onCountryClick(Country country, CountryViewHolder holder, View v){
        if (country.isSelected()){
            country.setSelected(false);
            holder.checked.setImageDrawable(null);
        } else {
            country.setSelected(true);
            holder.checked.setImageDrawable(checkedIcon);
        }
    }

    @Override
    public int getItemCount() {
        return AppController.countryList.size();
    }

    static class CountryViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView flag;
        ImageView checked;

        CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            flag = itemView.findViewById(R.id.flag);
            checked = itemView.findViewById(R.id.checked);
        }
    }
}
