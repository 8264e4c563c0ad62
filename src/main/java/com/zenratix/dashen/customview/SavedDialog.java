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
    private HybridFragment fragment;
    private Uri fileUri;
    private MediaType mediaType;
    private String message;

    /**
     * For the fragment manager, which re-creates the dialog after a configuration change or a
     * process restore.
     */
    public SavedDialog() {
    }

    public SavedDialog(HybridFragment fragment, Uri fileUri, MediaType mediaType, String message) {
        this.fragment = fragment;
        this.fileUri = fileUri;
        this.mediaType = mediaType;
        this.message = message;
        // Kept in the saved state, so that a re-created dialog gets its host and file back.
        Bundle args = new Bundle();
        args.putParcelable("fileUri", fileUri);
        args.putSerializable("mediaType", mediaType);
        args.putString("message", message);
        setArguments(args);
        setTargetFragment(fragment, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = (HybridFragment) getTargetFragment();
        fileUri = requireArguments().getParcelable("fileUri");
        mediaType = (MediaType) requireArguments().getSerializable("mediaType");
        message = requireArguments().getString("message");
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
