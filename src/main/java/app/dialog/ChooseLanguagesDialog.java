/*
 * Lets the user pick between one and ten languages and hands them to an OnLanguagesChosenListener.
 * onCreateView marks languages from the ids given to setSelectedIds, LanguagesAdapter displays
 * AppController.languageList, and onOkClicked gathers the marked entries when OK is tapped.
 * setSelectedIds and setListener must be called before showDialog. The host must be a
 * BaseActivity, because onCreateDialog casts it for its context and toasts.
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

import adapter.LanguagesAdapter;

import com.lantafen.BaseActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.Objects;

import model.Language;

import ui.DialogStyler;

/**
 * Multi-select language picker. Selection is kept on the shared AppController.languageList
 * objects.
 */
public class ChooseLanguagesDialog extends DialogFragment {
    private ArrayList<Integer> selectedIds;
    private OnLanguagesChosenListener listener;
    private BaseActivity activity;

    /**
     * Gathers the marked languages in list order and checks the count. Zero shows one toast and
     * eleven or more shows another, and in both cases the dialog stays open. From one to ten it
     * calls the listener and then dismisses; for example, three marked languages are passed on as
     * a three-item list.
     */
    private void onOkClicked(View view) {
        ArrayList<Language> selectedLanguages = new ArrayList<>();

        for (Language language : AppController.languageList) {
            if (language.isSelected()) {
                selectedLanguages.add(language);
            }
        }

        if (selectedLanguages.isEmpty()) {
            activity.showToastResource(R.string.select_at_least_one_language);
        } else if (selectedLanguages.size() > 10) {
            activity.showToastResource(R.string.too_much_languages);
        } else {
            listener.onLanguagesChosen(selectedLanguages);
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
        // Captured here because onCreateDialog runs before onCreateView, which uses it for the
        // layout manager and the adapter.
        activity = (BaseActivity) getActivity();

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_choose_languages, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.rv_languages);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // Adds a divider drawn in the list's orientation. requireNonNull makes a missing drawable
        // fail right here rather than later.
        DividerItemDecoration spacesItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.divider_high_transparent_gray);
        Objects.requireNonNull(drawable);
        spacesItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(spacesItemDecoration);

        // Clears every flag before applying selectedIds, since the shared objects still carry
        // marks from any earlier opening. With ids [2, 5], only those two start marked.
        for (Language language : AppController.languageList) {
            language.setSelected(false);

            if (selectedIds.contains(language.getId())) {
                language.setSelected(true);
            }
        }

        // Unlike the country picker, this adapter is handed the shared list directly.
        RecyclerView.Adapter adapter = new LanguagesAdapter(AppController.languageList, activity);
        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // OK is the only path that gives a result; closing the dialog any other way calls no
        // listener.
        rootView.findViewById(R.id.okay).setOnClickListener(this::onOkClicked);

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    public void setSelectedIds(ArrayList<Integer> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setListener(OnLanguagesChosenListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentActivity activity) {
        super.show(activity.getSupportFragmentManager(), "ChooseLanguagesDialog");
    }

    public interface OnLanguagesChosenListener {
        void onLanguagesChosen(ArrayList<Language> languageList);
    }
}
