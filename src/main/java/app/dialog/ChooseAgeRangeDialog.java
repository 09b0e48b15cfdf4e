/*
 * Lets the user pick an age range with two spinners and reports it as a pair of ages through
 * AgeRangeListener. Spinner positions map to ages by fixed offsets: start position p is age 18 +
 * p, and end position q is age 19 + q. Two item-selected listeners keep the start age below the
 * end age by moving the other spinner whenever a choice would break that. The activity captured in
 * onCreateDialog gives the adapters their context, since onCreateView runs after it.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.BaseActivity;
import com.lantafen.R;

import java.util.ArrayList;
import java.util.List;

import ui.DialogStyler;

public class ChooseAgeRangeDialog extends DialogFragment {
    private BaseActivity activity;
    private AgeRangeListener listener;

    private void onOkayClick(Spinner startSpinner, Spinner endSpinner, View v) {
        // The offsets match the lists built in onCreateView. Both lists hold 81 entries, so
        // position 0 gives 18 and 19, and position 80 gives 98 and 99.
        listener.onAgeRangeSelected(18 + startSpinner.getSelectedItemPosition(), 19 + endSpinner.getSelectedItemPosition());
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_choose_age_range, container, false);
        Spinner startSpinner = v.findViewById(R.id.age_start);
        Spinner endSpinner = v.findViewById(R.id.age_end);
        // Start ages run from 18 to 98, end ages from 19 to 99
        List<Integer> startAges = new ArrayList<>();
        List<Integer> endAges = new ArrayList<>();
        startAges.add(18);
        for (int i = 19; i <= 98; i++) {
            startAges.add(i);
            endAges.add(i);
        }
        endAges.add(99);
        ArrayAdapter<Integer> startAdapter = new ArrayAdapter<Integer>(activity, R.layout.item_age, startAges);
        ArrayAdapter<Integer> endAdapter = new ArrayAdapter<Integer>(activity, R.layout.item_age, endAges);
        startSpinner.setAdapter(startAdapter);
        startSpinner.setSelection(0);
        endSpinner.setAdapter(endAdapter);
        // Position 80 is the last end entry, age 99, so the dialog opens on the full range 18 to
        // 99.
        endSpinner.setSelection(80);
        startSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Start age 18 + position reaches end age 19 + q only when position > q. Moving
                // the end spinner to the same position then gives an end age of 19 + position, one
                // above the start. Example: start 40 (position 22) with end 30 (position 11) moves
                // the end to 41.
                if (18 + position >= 19 + endSpinner.getSelectedItemPosition()) {
                    endSpinner.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // This mirrors the start rule: when start position s > q, the start moves to
                // position q, age 18 + q, one below the end age.
                if (18 + startSpinner.getSelectedItemPosition() >= 19 + position) {
                    startSpinner.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        v.findViewById(R.id.okay).setOnClickListener(view -> onOkayClick(startSpinner, endSpinner, view));
        DialogStyler.styleDefault(getDialog());
        return v;
    }

    public ChooseAgeRangeDialog setListener(AgeRangeListener listener) {
        this.listener = listener;
        return this;
    }

    public void showDialog(FragmentActivity activity) {
        super.show(activity.getSupportFragmentManager(), "ChooseAgeRangeDialog");
    }

    public interface AgeRangeListener {
        void onAgeRangeSelected(int start, int end);
    }
}
