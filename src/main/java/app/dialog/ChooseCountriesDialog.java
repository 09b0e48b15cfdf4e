/*
 * Lets the user tick up to ten countries and hands the ticked ones to an
 * OnCountriesChosenListener. Selection lives on the shared Country objects in
 * AppController.countryList. onCreateView seeds it from the ids passed to setSelectedIds,
 * CountriesAdapter shows the list, and onOkClicked reads the flags back when OK is pressed. The
 * caller must call setSelectedIds and setListener before showDialog. The hosting activity must be
 * a BaseActivity, because onCreateDialog casts it.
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

import adapter.CountriesAdapter;

import com.lantafen.BaseActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.Objects;

import model.Country;

import ui.DialogStyler;

public class ChooseCountriesDialog extends DialogFragment {
    private ArrayList<Integer> selectedIds;
    private OnCountriesChosenListener listener;
    private BaseActivity activity;

    /**
     * Collects every country flagged as selected, in list order. With eleven or more it shows a
     * toast and stays open so the user can untick some. With ten or fewer, including none, it
     * passes the list to the listener and closes.
     */
    private void onOkClicked(View view) {
        ArrayList<Country> selectedCountries = new ArrayList<>();

        for (Country country : AppController.countryList) {
            if (country.isSelected()) {
                selectedCountries.add(country);
            }
        }

        if (selectedCountries.size() > 10) {
            activity.showToastResource(R.string.too_much_countries);
        } else {
            listener.onCountriesChosen(selectedCountries);
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, the dialog has lost the caller's selection and listener, so it
        // closes before its view is made.
        if (savedInstanceState != null) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // DialogFragment builds the dialog before the view, so this reference is already set when
        // onCreateView and onOkClicked use it.
        activity = (BaseActivity) getActivity();

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_choose_countries, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_countries);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration spacesItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.divider_high_transparent_gray);
        // Fails at once with a NullPointerException if the divider drawable can't be loaded.
        Objects.requireNonNull(drawable);
        spacesItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(spacesItemDecoration);

        // The list is shared, so flags left from an earlier pick are cleared first. A country is
        // then ticked only if its id is in selectedIds; for example, ids [3, 8] tick exactly those
        // two countries.
        for (Country country : AppController.countryList) {
            country.setSelected(false);

            if (selectedIds.contains(country.getId())) {
                country.setSelected(true);
            }
        }

        RecyclerView.Adapter adapter = new CountriesAdapter(activity);
        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        rootView.findViewById(R.id.okay).setOnClickListener(this::onOkClicked);

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    public void setSelectedIds(ArrayList<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setListener(OnCountriesChosenListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentActivity activity) {
        super.show(activity.getSupportFragmentManager(), "ChooseCountriesDialog");
    }

    public interface OnCountriesChosenListener {
        void onCountriesChosen(ArrayList<Country> countryList);
    }
}
