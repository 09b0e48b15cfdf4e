/*
 * Lists billing-library Purchase objects as rows. Each bind shows the first product id, the order
 * id after a localized prefix, and the purchase time in the device's default date-time style. A
 * tap passes the holder's current adapter position instead of the Purchase. The listener therefore
 * looks the purchase up in the list it passed in, which must keep the same order as these rows.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.lantafen.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Purchases that were paid but not yet confirmed by the server, each with its product, order id
 * and time. Tapping a row reports its position so the screen can restore that purchase.
 */
public class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.PurchaseViewHolder> {

    private final List<Purchase> purchases;
    private OnItemClickListener listener;

    public PurchaseAdapter(List<Purchase> purchases) {
        this.purchases = purchases;
    }

    @NonNull
    @Override
    public PurchaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PurchaseViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_purchase,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull PurchaseViewHolder holder, int position) {
        Purchase purchase = purchases.get(position);
        // Token purchases hold one product each, e.g. "tokens_200".
        holder.product.setText(purchase.getSkus().get(0));
        holder.orderId.setText(holder.itemView.getContext().getString(R.string.order_id_prefix) + purchase.getOrderId());
        // getPurchaseTime is in milliseconds since the epoch, which is what Date expects. For
        // example, 0 prints as the start of 1970 in the device's time zone.
        holder.time.setText(holder.itemView.getContext().getString(R.string.time_prefix)
                + DateFormat.getDateTimeInstance().format(new Date(purchase.getPurchaseTime())));

        holder.itemView.setOnClickListener(v -> onPurchaseClick(holder, v));
    }

    private void onPurchaseClick(PurchaseViewHolder holder, View v) {
        // The position is read when the row is tapped, so a row that moved after binding reports
        // its new index. While the row is being removed, it is NO_POSITION (-1), and that -1 is
        // passed on unchanged.
        listener.onItemClick(holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class PurchaseViewHolder extends RecyclerView.ViewHolder {

        TextView product;
        TextView orderId;
        TextView time;

        PurchaseViewHolder(@NonNull View itemView) {
            super(itemView);
            product = itemView.findViewById(R.id.product);
            orderId = itemView.findViewById(R.id.order_id);
            time = itemView.findViewById(R.id.time);
        }
    }
}
