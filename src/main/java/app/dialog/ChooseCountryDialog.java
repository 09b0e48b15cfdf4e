/*
 * Shows a scrolling list of countries, reports the one the user taps to an
 * OnCountrySelectedListener, then closes. CountryListAdapter calls back into onCountrySelected,
 * which forwards the choice and dismisses, so there is no OK button. The listener must be set
 * before showDialog. The host activity must be a BaseActivity, since onCreateDialog casts it.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.CountryListAdapter;

import com.lantafen.BaseActivity;
import com.lantafen.R;

import java.util.Objects;

import model.Country;

import ui.DialogStyler;

public class ChooseCountryDialog extends DialogFragment {
    private OnCountrySelectedListener listener;
    private BaseActivity activity;

    /**
     * Forwards the tapped country first and then closes, so one tap both picks and dismisses.
     */
    private void onCountrySelected(Country country) {
        listener.onCountrySelected(country);

        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Set here because DialogFragment creates the dialog before calling onCreateView, which
        // uses the activity as the layout manager's context.
        activity = (BaseActivity) getActivity();

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_choose_country, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_countries);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // Draws a divider between rows in the list's orientation, which is vertical by default for
        // LinearLayoutManager. requireNonNull stops early if the divider drawable is missing.
        DividerItemDecoration spacesItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.divider_high_transparent_gray);
        Objects.requireNonNull(drawable);
        spacesItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(spacesItemDecoration);

        CountryListAdapter adapter = new CountryListAdapter();
        // Adapter taps land in onCountrySelected through this method reference.
        adapter.setListener(this::onCountrySelected);

        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    public ChooseCountryDialog setListener(OnCountrySelectedListener listener) {
        this.listener = listener;

        return ChooseCountryDialog.this;
    }

    public void showDialog(FragmentActivity activity) {
        super.show(activity.getSupportFragmentManager(), "ChooseCountryDialog");
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(Country country);
    }
}
