/*
 * Asks the user to pick male or female with two radio buttons that this code keeps mutually
 * exclusive itself, then reports the pick on okay. isMale, set through setMale, decides which
 * button starts checked. selectedMale tracks the current pick through the checked-change handlers.
 * showIn stores the activity before showing, and onCreateView reads it to load the typeface from
 * AppUtils.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;
import app.util.AppUtils;

import ui.DialogStyler;

public class ChangeGenderDialog extends DialogFragment {
    public GenderListener listener;
    public boolean isMale;
    /**
     * Changed only when a button becomes checked; this is the value passed to the listener on
     * okay.
     */
    public boolean selectedMale;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_change_gender, container, false);

        Typeface typeface = AppUtils.getPtSansTypeface(activity);

        AppCompatRadioButton male = view.findViewById(R.id.male);
        male.setTypeface(typeface);
        AppCompatRadioButton female = view.findViewById(R.id.female);
        female.setTypeface(typeface);
        // The handlers are attached before the initial check below, so that check fires one of
        // them and sets selectedMale to match isMale.
        male.setOnCheckedChangeListener((v, isChecked) -> onMaleChecked(female, v, isChecked));
        female.setOnCheckedChangeListener((v, isChecked) -> onFemaleChecked(male, v, isChecked));
        if (isMale) {
            male.setChecked(true);
        } else {
            female.setChecked(true);
        }

        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    /**
     * Unchecking is ignored: clearing the other button runs its handler with isChecked false,
     * which changes nothing, so the two handlers never call each other in a loop.
     */
    private void onMaleChecked(AppCompatRadioButton female, CompoundButton male, boolean isChecked) {
        if (isChecked) {
            selectedMale = true;
            female.setChecked(false);
        }
    }

    private void onFemaleChecked(AppCompatRadioButton male, CompoundButton female, boolean isChecked) {
        if (isChecked) {
            selectedMale = false;
            male.setChecked(false);
        }
    }

    private void onOkayClicked(View v) {
        dismiss();

        // The listener is called without a null check, so setListener must run before okay is
        // tapped.
        listener.onGenderSelected(selectedMale);
    }

    public void setMale(boolean male) {
        this.isMale = male;
    }

    public void setListener(GenderListener listener) {
        this.listener = listener;
    }

    public void showIn(FragmentActivity activity) {
        this.activity = activity;
        show(activity.getSupportFragmentManager(), "ChangeGenderDialog");
    }

    public interface GenderListener {
        void onGenderSelected(boolean isMale);
    }
}
