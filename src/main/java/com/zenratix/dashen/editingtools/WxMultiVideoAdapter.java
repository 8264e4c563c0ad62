/*
 * Binds each listed UrlInfo to a grid card showing its thumbnail, size and duration, and opens a
 * preview screen when the card is tapped. Thumbnails are cached as png files in the app's
 * thumbnail folder. A missing thumbnail is generated on a shared thread pool by AsyncGenThumb and
 * applied only if the view still shows the same position.
 */
package com.zenratix.dashen.editingtools;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ScreenUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.MainApplication;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.UrlInfo;
import com.zenratix.dashen.utils.AndroidFileUtil;
import com.zenratix.dashen.utils.DirUtil;
import com.zenratix.dashen.utils.FileUtil;
import com.zenratix.dashen.utils.VideoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WxMultiVideoAdapter extends RecyclerView.Adapter<MultiVideoViewHolder> {

    private HybridFragment context;
    private List<UrlInfo> urlInfos = new ArrayList<>();

    private AndroidFileUtil androidRFileUtil;

    public WxMultiVideoAdapter(HybridFragment context, AndroidFileUtil androidRFileUtil) {
        this.context = context;
        this.androidRFileUtil = androidRFileUtil;
    }

    /**
     * Keeps the given list itself, not a copy; the caller must call notifyDataSetChanged after
     * swapping it.
     */
    public void setData(List<UrlInfo> urlInfos) {
        this.urlInfos = urlInfos;
    }

    @Override
    public int getItemCount() {
        return urlInfos.size();
    }

    @Override
    public MultiVideoViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(context.requireContext()).inflate(R.layout.layout_video_list_item,parent,false);
        MultiVideoViewHolder holder = new MultiVideoViewHolder(view);
        ViewGroup.LayoutParams layoutParams = holder.getCardView().getLayoutParams();
        // Card height is 40% of the app screen width: on a 1080-pixel-wide screen that is 432
        // pixels.
        layoutParams.height = (int) (ScreenUtils.getAppScreenWidth() * 0.4);
        holder.getCardView().setLayoutParams(layoutParams);
        return holder;
    }

    @Override
    public void onBindViewHolder(MultiVideoViewHolder holder, int location) {
        // 设置图片
        UrlInfo urlInfo = urlInfos.get(location);
        // The position string is stored as the image view's tag, so an async thumbnail can tell
        // whether this recycled view still shows the same item.
        String tag = String.valueOf(location);
        holder.getImageView().setTag(tag);
        // The file name is derived from the video URI string, so the same video maps to the same
        // cache file on every bind.
        File appWxVideoThumbFile = new File(DirUtil.getAppWxVideoThumbDir(), FileUtil.filenameGenerate(urlInfo.getVideoUri().toString(),"png"));
        if(appWxVideoThumbFile.exists()){
            Uri uri = new Uri.Builder().scheme("file").path(appWxVideoThumbFile.getAbsolutePath()).build();
            holder.getImageView().setController(Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build());
        }else{
            // With no thumbnail yet, generation runs off the UI thread, and the card keeps
            // whatever image it had until the result is posted.
            MainApplication.SharedInstance().getWxThumbThreadPool().submit(new AsyncGenThumb(appWxVideoThumbFile,urlInfo.getVideoUri(),holder.getImageView(),tag));
        }

        // 显示时长大小
        holder.getTvSize().setText(FileUtil.humanReadableBytes(urlInfo.getvSize(), true));
        // The duration is read from the video during binding, on the UI thread.
        holder.getTvDuration().setText(VideoUtil.getVideoDurationInSec(FileUtil.getVideoDuration(context.requireContext(), urlInfo.getVideoUri())));

        // 添加预览功能
        holder.getCardView().setOnClickListener(v -> {
            Bundle props = new Bundle();
            props.putString("action","action_video_preview");
            props.putParcelable("uri",urlInfo.getVideoUri());
            // The thumbnail path is passed even when the file has not been generated yet.
            props.putString("thumb",appWxVideoThumbFile.getAbsolutePath());
            HybridFragment wxSaveFragment = (HybridFragment) context.getReactBridgeManager().createFragment("WxSaveFragment", props, null);
            context.getNavigationFragment().pushFragment(wxSaveFragment);
        });
    }


    /**
     * Creates one thumbnail file for a video, then posts back to the view. Its TAG field holds the
     * bound position as text, not a log tag.
     */
    class AsyncGenThumb implements Runnable {
        private File thumbFile;
        private Uri videoUri;
        private SimpleDraweeView holderImageView;
        private String TAG = "";

        public AsyncGenThumb(File thumbFile, Uri videoUri, SimpleDraweeView holderImageView, String TAG) {
            this.thumbFile = thumbFile;
            this.videoUri = videoUri;
            this.holderImageView = holderImageView;
            this.TAG = TAG;
        }

        @Override
        public void run() {
            androidRFileUtil.createVideoThumb(videoUri,thumbFile);
            // If generation leaves no file, nothing is shown.
            if (!thumbFile.exists()) {
                return;
            }
            holderImageView.post(() -> {
                // Skips the update when the view has since been rebound to another position.
                if (TAG.equals(holderImageView.getTag().toString())){
                    Uri uri = new Uri.Builder().scheme("file").path(thumbFile.getAbsolutePath()).build();
                    holderImageView.setController(Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .build());
                }
            });
        }
    }

}
