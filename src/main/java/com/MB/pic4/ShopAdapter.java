/*
 * Binds shop offers to rows of item_shop_offer, where each row shows a title, a description built
 * from the offer's rewards, a price label, an icon and an optional tag badge. The offer list is
 * the caller's list held by reference, so the caller refreshes rows by changing that list and
 * notifying the adapter. Tapping a row's buy button hands that row's offer to the
 * OnOfferClickListener given at construction.
 */
package com.MB.pic4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.MB.pic4.models.ShopOfferModel;

import java.util.List;

public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.OfferViewHolder> {
    private List<ShopOfferModel> offers;
    private OnOfferClickListener listener;

    public interface OnOfferClickListener {
        void onOfferClick(ShopOfferModel offer);
    }

    public ShopAdapter(List<ShopOfferModel> offers, OnOfferClickListener listener) {
        this.offers = offers;
        this.listener = listener;
    }

    @NonNull
    @Override
    public OfferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shop_offer, parent, false);
        return new OfferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OfferViewHolder holder, int position) {
        ShopOfferModel offer = offers.get(position);

        holder.title.setText(offer.getTitle());

        // A null description becomes empty, and each positive reward adds a line starting with "+
        // " and the amount, with a newline added first only when text already exists. For example,
        // an empty description with 100 points and 3 reveals gives two lines, "+ 100" and "+ 3",
        // each followed by its label.
        String desc = offer.getDescription() != null ? offer.getDescription() : "";
        StringBuilder detailedDesc = new StringBuilder(desc);

        if (offer.getPoints() > 0) {
            if (detailedDesc.length() > 0) detailedDesc.append("\n");
            detailedDesc.append("+ ").append(offer.getPoints()).append(" نقطة");
        }
        if (offer.getReveals() > 0) {
            if (detailedDesc.length() > 0) detailedDesc.append("\n");
            detailedDesc.append("+ ").append(offer.getReveals()).append(" كشف حرف");
        }
        if (offer.getErasers() > 0) {
            if (detailedDesc.length() > 0) detailedDesc.append("\n");
            detailedDesc.append("+ ").append(offer.getErasers()).append(" حذف حروف");
        }
        if (offer.getSkips() > 0) {
            if (detailedDesc.length() > 0) detailedDesc.append("\n");
            detailedDesc.append("+ ").append(offer.getSkips()).append(" تخطي مستوى");
        }

        // trim removes surrounding whitespace that the stored description may carry.
        holder.description.setText(detailedDesc.toString().trim());

        // IAP offers show their stored price text, and every other type shows the points cost plus
        // a label; this is the same "IAP" test ShopActivity uses to choose the list.
        if ("IAP".equals(offer.getType())) {
            holder.btnBuy.setText(offer.getPriceDisplay());
        } else {
            holder.btnBuy.setText(offer.getCostPoints() + " نقطة");
        }

        if ("IAP".equals(offer.getType())) {
            holder.icon.setImageResource(R.drawable.gold);
        } else {
            holder.icon.setImageResource(R.drawable.gift);
        }

        // A null or empty tag hides the tag view; because rows are recycled, the visible branch
        // sets both visibility and background so no earlier row's badge is left showing.
        if (offer.getTag() != null && !offer.getTag().isEmpty()) {
            holder.tag.setText(offer.getTag());
            holder.tag.setVisibility(View.VISIBLE);

            // Tags containing either of two fixed words get the gold badge, and all others get the
            // neon badge.
            if (offer.getTag().contains("موصى") || offer.getTag().contains("قيمة")) {
                holder.tag.setBackgroundResource(R.drawable.gold_badge);
            } else {
                holder.tag.setBackgroundResource(R.drawable.neon_badge);
            }
        } else {
            holder.tag.setVisibility(View.GONE);
        }

        // The click lambda captures this row's offer at bind time, so a recycled view reports the
        // offer it was last bound to.
        holder.btnBuy.setOnClickListener(v -> listener.onOfferClick(offer));
    }

    @Override
    public int getItemCount() { return offers.size(); }

    static class OfferViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, tag;
        ImageView icon;
        Button btnBuy;

        public OfferViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.offerTitle);
            description = itemView.findViewById(R.id.offerDescription);
            tag = itemView.findViewById(R.id.offerTag);
            icon = itemView.findViewById(R.id.offerIcon);
            btnBuy = itemView.findViewById(R.id.btnBuyOffer);
        }
    }
}
