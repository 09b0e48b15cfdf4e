/*
 * Shows each FAQ entry as a question with its answer, read by position from the list given to the
 * constructor.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.R;

import java.util.List;

import model.FaqItem;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    /**
     * Held by reference and never changed here; its size sets the row count.
     */
    private final List<FaqItem> faqs;

    public FaqAdapter(List<FaqItem> faqs) {
        this.faqs = faqs;
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FaqViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_faq,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
        // Both texts are set on every bind, so a reused holder shows only the current entry.
        FaqItem faq = faqs.get(position);
        holder.question.setText(faq.getQuestion());
        holder.answer.setText(faq.getAnswer());
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }

    /**
     * Looks up its two text views once, when the row is inflated.
     */
    static class FaqViewHolder extends RecyclerView.ViewHolder {

        TextView question;
        TextView answer;

        FaqViewHolder(@NonNull View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.question);
            answer = itemView.findViewById(R.id.answer);
        }
    }
}
