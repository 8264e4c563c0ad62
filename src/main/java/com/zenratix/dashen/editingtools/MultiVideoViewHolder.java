/*
 * Holds the views of one video card in a RecyclerView list: the thumbnail, duration and size
 * labels and a viewer button. The constructor looks each one up once from the inflated item view,
 * and the getters let the adapter bind data without searching the view tree again.
 */
package com.zenratix.dashen.editingtools;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.card.MaterialCardView;
import com.zenratix.dashen.R;

public class MultiVideoViewHolder extends RecyclerView.ViewHolder {
    private MaterialCardView cardView;
    private SimpleDraweeView imageView;
    private TextView btnViewer;
    private TextView tvDuration;
    private TextView tvSize;

    /**
     * Each lookup returns null when its id is absent from the item layout, and the matching getter
     * then returns null.
     */
    public MultiVideoViewHolder(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.card);
        imageView = itemView.findViewById(R.id.image_view);
        tvSize = itemView.findViewById(R.id.tv_size);
        tvDuration = itemView.findViewById(R.id.tv_duration);
        btnViewer = itemView.findViewById(R.id.btn_viewer);
    }

    public SimpleDraweeView getImageView() {
        return imageView;
    }

    public MaterialCardView getCardView() {
        return cardView;
    }

    public TextView getBtnViewer() {
        return btnViewer;
    }

    public TextView getTvDuration() {
        return tvDuration;
    }

    public TextView getTvSize() {
        return tvSize;
    }
}
