/*
 * Shows selectable languages, each with a check mark. Tapping a row toggles the selected flag on
 * the Language model itself, so the caller's list ends up holding the user's choices. The tap
 * updates the check mark directly on the holder rather than notifying the adapter.
 * onBindViewHolder redraws the mark from the model, so a recycled row always matches its current
 * language.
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

import java.util.List;

import model.Language;

public class LanguagesAdapter extends RecyclerView.Adapter<LanguagesAdapter.LanguageViewHolder> {

    private final List<Language> languages;
    private final Drawable checkedIcon;

    public LanguagesAdapter(List<Language> languages, Activity activity) {
        this.languages = languages;
        // One check drawable is shared by all rows. An unselected row shows no image at all.
        checkedIcon = ContextCompat.getDrawable(activity, R.drawable.icon_accept);
    }

    /**
     * The flag and the icon are flipped together so model and view stay in step. For example, a
     * selected row becomes unselected and its image is cleared to null.
     */
    private void onLanguageClicked(Language language, LanguageViewHolder holder, View v) {
        if (language.isSelected()) {
            language.setSelected(false);
            holder.checkMark.setImageDrawable(null);
        } else {
            language.setSelected(true);
            holder.checkMark.setImageDrawable(checkedIcon);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        Language language = languages.get(position);
        holder.name.setText(language.getName());
        // Both branches set the image, so a recycled row cannot keep the mark from the language it
        // showed before.
        if (language.isSelected()) holder.checkMark.setImageDrawable(checkedIcon);
        else holder.checkMark.setImageDrawable(null);
        // This captures the current holder and language. The listener is replaced on every bind,
        // so a recycled holder toggles its new language.
        holder.itemView.setOnClickListener(v -> onLanguageClicked(language, holder, v));
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LanguageViewHolder(LayoutInflater.from(parent.getContext())
                                              .inflate(R.layout.item_languages, parent, false));
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    static class LanguageViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView checkMark;

        LanguageViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            checkMark = itemView.findViewById(R.id.checked);
        }
    }
}
