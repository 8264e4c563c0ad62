package com.zenratix.dashen.customview;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.MediaType;

/**
 * Shown after a save: where the file went, a share button that hands the saved file to another
 * app, and a button back to the first screen of the host fragment's stack.
 */
public class SavedDialog extends DialogFragment {
    private final HybridFragment fragment;
    private final Uri fileUri;
    private final MediaType mediaType;
    private final String message;

    public SavedDialog(HybridFragment fragment, Uri fileUri, MediaType mediaType, String message) {
        this.fragment = fragment;
        this.fileUri = fileUri;
        this.mediaType = mediaType;
        this.message = message;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_saved, container, false);
        TextView messageView = view.findViewById(R.id.tv_message);
        messageView.setText(message);
        view.findViewById(R.id.btn_share).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType(mediaType.getDefaultMimeType())
                    .putExtra(Intent.EXTRA_STREAM, fileUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        });
        view.findViewById(R.id.btn_home).setOnClickListener(v -> {
            dismiss();
            fragment.getNavigationFragment().popToRootFragment();
        });
        view.findViewById(R.id.btn_close).setOnClickListener(v -> dismiss());
        return view;
    }
}
