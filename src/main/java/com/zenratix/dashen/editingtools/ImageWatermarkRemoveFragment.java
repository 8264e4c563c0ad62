/*
 * Lets the user mark a region of an image with a brush or a circle tool, posts that mask and the
 * currently shown image to the backend "/inpaint" endpoint, and stacks each returned image as a
 * new layer that can be undone, redone, reset or saved to the gallery. Layers are TuyaFrame
 * children of tuyaContainer: the last child is the current frame, and frames popped by undo go
 * onto deletedFrames so redo can push them back. Every frame's drawing view uses this fragment as
 * its touch listener, which feeds a magnifier (ivPreview). updateStatus runs after each frame or
 * path change to keep the buttons and tool mode in step with the top layer.
 */
package com.zenratix.dashen.editingtools;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jakewharton.rxbinding3.view.RxView;
import com.zenratix.dashen.MainApplication;
import com.zenratix.dashen.R;
import com.zenratix.dashen.customview.CustomImageView;
import com.zenratix.dashen.customview.PromptPaymentDialog;
import com.zenratix.dashen.customview.SavedDialog;
import com.zenratix.dashen.customview.TuyaFrame;
import com.zenratix.dashen.customview.TuyaView;
import com.zenratix.dashen.utils.TwoButtonDialog;
import com.zenratix.dashen.savemedia.SaveMediaUtil;
import com.zenratix.dashen.utils.BitmapUtil;
import com.zenratix.dashen.utils.FileUtil;
import dssy.AppInjector;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Implements View.OnTouchListener so that one onTouch handler serves the drawing view of every
 * layer added by addTuyaFrame.
 */
public class ImageWatermarkRemoveFragment extends BaseToolsFragment implements View.OnTouchListener {
    public static final String EXTRA_FILE = "uri";
    private static final String TAG = ImageWatermarkRemoveFragment.class.getSimpleName();
    TextView actionBtn;
    /**
     * Measured size of the first layer's image view, set once after its first layout pass and zero
     * until then; later layers size their drawing view to it, and onTouch uses it to map touch
     * points into tuyaContainer coordinates.
     */
    int layerContainerWidth;
    int layerContainerHeight;
    private View imageContainer;
    private ImageView originImageView;
    private File sourceFile;
    private CustomImageView ivPreview;
    private TextView tvPaint;
    private TextView tvCircle;
    private FrameLayout tuyaContainer;
    private RadioButton rbCircle;
    private RadioButton rbPaint;
    private IndicatorSeekBar paintSizeSeek;
    private Button btnRecovery;
    private Button btnRevoke;
    private ImageButton btnPreview;
    private Button btnRedo;
    private View layoutPaintSize;
    private View circleTips;
    private View layoutPreview;
    private ImageView paintSizeIndicator;
    private ImageView btnCompare;
    /**
     * Builds a new list of the layers in child order, bottom layer first; callers here only read
     * its size to tell whether any layer sits above the base one.
     */
    private List<TuyaFrame> getTuyaFrames() {
        List<TuyaFrame> frames = new ArrayList<>();
        for (int i=0;i<tuyaContainer.getChildCount();i++){
            frames.add((TuyaFrame) tuyaContainer.getChildAt(i));
        }
        return frames;
    }

    /**
     * Returns the topmost layer, adding a base layer first if the container is empty, so callers
     * always get a frame once tuyaContainer has been found.
     */
    final TuyaFrame currentFrame(){
        if (tuyaContainer.getChildCount()==0){
            addTuyaFrame();
        }
        return (TuyaFrame) tuyaContainer.getChildAt(tuyaContainer.getChildCount() - 1);
    }

    /**
     * Redo stack of layers removed by popFrame, most recent last; pushFrame takes from the end,
     * and drawing a new line or receiving a new inpaint result empties it.
     */
    private List<TuyaFrame> deletedFrames=new ArrayList<>();
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_watermark_remove, container, false);
        appendStatusBarPadding(root.findViewById(R.id.toolbar));

        // prepare only fails when no uri prop is given; the fragment then shows an error, pops
        // itself and returns before any view field is assigned, so none of the setup below runs.
        boolean prepared = prepare();
        if (!prepared) {
            new AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.error_file_cannot_read))
                    .create()
                    .show();
            Objects.requireNonNull(getNavigationFragment()).popFragment();
            return root;
        }

        actionBtn = root.findViewById(R.id.btn_action);
        originImageView = root.findViewById(R.id.origin);
        ivPreview = root.findViewById(R.id.iv_preview);
        imageContainer = root.findViewById(R.id.container);

        rbPaint = root.findViewById(R.id.rb_paint);
        rbCircle = root.findViewById(R.id.rb_circle);

        btnCompare = root.findViewById(R.id.btn_compare);
        layoutPaintSize = root.findViewById(R.id.layout_paint_size);
        circleTips = root.findViewById(R.id.circle_tips);
        paintSizeSeek = root.findViewById(R.id.seek_paint_size);
        layoutPreview = root.findViewById(R.id.layout_preview);
        btnPreview = root.findViewById(R.id.btn_preview);
        btnRevoke = root.findViewById(R.id.btn_revoke);
        btnRecovery = root.findViewById(R.id.btn_recovery);
        btnRedo = root.findViewById(R.id.btn_redo);

        paintSizeIndicator = root.findViewById(R.id.paint_size_indicator);
        tvPaint = root.findViewById(R.id.tv_paint);
        tvCircle = root.findViewById(R.id.tv_circle);
        tuyaContainer = root.findViewById(R.id.tuya_container);


        setupToolBar(root);
        setupGoBackBtn(root);
        setupActionBar(actionBtn);

        // Order matters: setup sets the brush size to 40 before addTuyaFrame, whose updateStatus
        // reads the seek bar, the radio button and all button fields, and the radio listeners are
        // attached only after a layer exists because they call currentFrame.
        setup();
        addTuyaFrame();
        setupRadioGroup();

        return root;
    }
    /**
     * The two radio buttons are kept mutually exclusive by hand: each listener unchecks the other,
     * and since a CompoundButton only notifies on a real state change, the echo call on the
     * already-matching button stops the loop.
     */
    private void setupRadioGroup(){
        rbPaint.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Mode 0 is the brush, using the seek bar value as width; the magnifier's
                    // brush marker is given the same size.
                    currentFrame().getTuyaView().setPaintMode(0,paintSizeSeek.getProgress());
                    ivPreview.setPaintSize(paintSizeSeek.getProgress());
                    layoutPaintSize.setVisibility(View.VISIBLE);
                }else {
                    layoutPaintSize.setVisibility(View.INVISIBLE);
                }
                tvPaint.setTextColor(isChecked?Color.WHITE:getResources().getColor(R.color.ccc));
                tvCircle.setTextColor(isChecked?getResources().getColor(R.color.ccc):Color.WHITE);
                rbCircle.setChecked(!isChecked);
            }
        });
        rbCircle.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Mode 1 is the circle tool, with a fixed size of 4 for the drawing view and 8
                    // for the magnifier marker, independent of the seek bar.
                    currentFrame().getTuyaView().setPaintMode(1,4);
                    ivPreview.setPaintSize(8);
                    circleTips.setVisibility(View.VISIBLE);
                }else {
                    circleTips.setVisibility(View.INVISIBLE);
                }
                tvCircle.setTextColor(isChecked?Color.WHITE:getResources().getColor(R.color.ccc));
                tvPaint.setTextColor(isChecked?getResources().getColor(R.color.ccc):Color.WHITE);
                rbPaint.setChecked(!isChecked);
            }
        });

        // If rbPaint was not already checked this fires its listener, which puts the current layer
        // into brush mode and unchecks rbCircle; the two visibility calls below set the same
        // panels either way.
        rbPaint.setChecked(true);

        layoutPaintSize.setVisibility(View.VISIBLE);
        circleTips.setVisibility(View.INVISIBLE);

        // throttleFirst passes the first tap and drops any further tap within 200 ms, so one quick
        // burst starts only one inpaint request.
        RxView.clicks(btnPreview)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Object o) {
                        onPreviewClick();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Press and hold to compare: the original image is shown while the finger is down and
        // hidden on release or cancel; returning true claims the gesture so the UP or CANCEL event
        // reaches this listener.
        btnCompare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        originImageView.setVisibility(View.VISIBLE);
                        btnCompare.setImageResource(R.mipmap.compare_checked);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        originImageView.setVisibility(View.INVISIBLE);
                        btnCompare.setImageResource(R.mipmap.compare);
                        break;
                }
                return true;
            }
        });
    }
    /**
     * Becomes false when an inpaint result is added as a new layer and true after a successful
     * save; onBackPressed asks for confirmation while it is false.
     */
    boolean saved = true;

    /**
     * Builds the request from two snapshots of the current layer at on-screen view size, not at
     * the source file's resolution: the drawing view (converted by BitmapUtil.convertBitmp)
     * becomes mask_base64 and the image view becomes base64, both as PNG.
     */
    private void onPreviewClick(){
        ProgressDialog dialog = ProgressDialog.show(getContext(), "", "正在处理...");
        TuyaView tuyaView = currentFrame().getTuyaView();
        ImageView imageView = currentFrame().getImageView();
        Bitmap bitmap = Bitmap.createBitmap(tuyaView.getWidth(), tuyaView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        tuyaView.draw(canvas);
        Bitmap converted = BitmapUtil.convertBitmp(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        converted.compress(Bitmap.CompressFormat.PNG,100,baos);
        // NO_WRAP keeps the Base64 text free of line breaks so it is one continuous JSON string
        // value.
        String mask64 = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);
        // Once the PNG bytes are held in the Base64 string the bitmaps are not needed, so they are
        // recycled before the second snapshot is made.
        bitmap.recycle();
        converted.recycle();
        bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        imageView.draw(canvas);
        baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,100,baos);
        String base64 = Base64.encodeToString(baos.toByteArray(),Base64.NO_WRAP);
        bitmap.recycle();
        JsonObject json = new JsonObject();
        json.addProperty("mask_base64",mask64);
        json.addProperty("base64",base64);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
        // Headers carry the configured "key_pu" value as x-api-key and the user token as
        // x-client-id; the URL is resolved by the injected backend client.
        Request request = new Request.Builder()
                .addHeader("x-api-key", MainApplication.SharedInstance().getConfigValue("key_pu"))
                .addHeader("x-client-id", MainApplication.SharedInstance().getToken())
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json"),json.toString()))
                .url(AppInjector.component.backendClient.url("/inpaint"))
                .build();

        // enqueue runs the callbacks on an OkHttp background thread, which is why every toast and
        // view change below is posted with UiThreadUtil.runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                UiThreadUtil.runOnUiThread(()->{
                    dialog.dismiss();
                    Toast.makeText(getContext(), "预览失败", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                dialog.dismiss();
                // The body is expected as JSON with an int "code", a "msg" and "data.image_url"; a
                // code other than 200 shows msg and stops, and any parse or shape error is
                // swallowed, leaving url null so the generic failure toast is shown instead.
                if (response.isSuccessful()){
                    String url = null;
                    try {
                        String string = response.body().string();
                        JsonObject object = new Gson().fromJson(string, JsonObject.class);
                        if (object.get("code").getAsInt() != 200) {
                            UiThreadUtil.runOnUiThread(() -> Toast.makeText(getContext(), object.get("msg").getAsString(), Toast.LENGTH_SHORT).show());
                            return;
                        }
                        url = object.get("data").getAsJsonObject().get("image_url").getAsString();
                    } catch (Exception ignored) {

                    }
                    if (TextUtils.isEmpty(url)){
                        UiThreadUtil.runOnUiThread(()->Toast.makeText(getContext(), "预览失败", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    // A new result starts a fresh branch: the redo stack is cleared and a new top
                    // layer is added whose image view receives the downloaded result through
                    // Glide, so the next mask is drawn and sent against that result.
                    saved = false;
                    final String url2 = url;
                    UiThreadUtil.runOnUiThread(()->{
                        clearDeletedFrame();
                        addTuyaFrame();
                        final TuyaFrame newFrame = currentFrame();
                        // The bitmap arrives asynchronously; newFrame is captured beforehand so
                        // the result lands in the layer created for it even if layers change while
                        // loading.
                        Glide.with(requireContext()).asBitmap().load(url2).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                newFrame.getImageView().setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
                        actionBtn.setEnabled(true);
                    });
                } else {
                    // For a non-2xx status only the response is closed; the progress dialog was
                    // already dismissed above and no message is shown.
                    response.close();
                }
            }
        });
    }
    /**
     * Resolves the "uri" prop to a file. If its absolute path contains a space, the file is copied
     * to an "origin" folder in the external cache under a name from FileUtil.filenameGenerate, and
     * an existing copy with that name is reused instead of copying again. Returns false only when
     * the prop is empty.
     */
    private boolean prepare() {
        String uri = getProps().getString(EXTRA_FILE);
        if (TextUtils.isEmpty(uri)) return false;
        sourceFile = new File(FileUtil.getPathFromUri(Uri.parse(uri)));
        if (sourceFile.getAbsolutePath().contains(" ")) {
            File file = new File(getActivity().getExternalCacheDir() + "/origin/", FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), FileUtil.getExtension(sourceFile.getName())));
            file.getParentFile().mkdirs();
            if (file.exists()) {
                sourceFile = file;
                return true;
            }
            FileUtils.copy(sourceFile, file);
            sourceFile = file;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Switches the current layer's drawing view in or out of draw mode; when turning it on, the
     * paint colour is set with alpha byte 0x80, about half transparent.
     */
    private void showPenToolBar(boolean show) {
        TuyaView tuyaView = currentFrame().getTuyaView();
        ImageView ivOperator = currentFrame().getImageView();
        if (show) {
            tuyaView.setDrawMode(true);
            tuyaView.setNewPaintColor(Color.parseColor("#80DD5757"));
        } else {
            tuyaView.setDrawMode(false);
        }
    }

    private void setup() {
        // The starting brush width is 40 for both the seek bar and the magnifier marker;
        // updateStatus later copies the seek value into each new layer.
        paintSizeSeek.setProgress(40);
        ivPreview.setPaintSize(40);
        originImageView.setImageURI(Uri.fromFile(sourceFile));
        paintSizeSeek.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                ivPreview.setPaintSize(seekParams.progress);
                currentFrame().getTuyaView().setPaintSize(seekParams.progress);
                paintSizeIndicator.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = paintSizeIndicator.getLayoutParams();
                // The indicator diameter is the brush size plus 4 dp converted to pixels: for
                // progress 40 at density 3.0 it is 40 + 12 = 52 px, used for both height and
                // width.
                lp.height = (int) (seekParams.progress+4*getResources().getDisplayMetrics().density);
                lp.width = lp.height;
                paintSizeIndicator.setLayoutParams(lp);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Any running fade is cancelled first so a new release restarts the 600 ms fade
                // toward 0.5 alpha, after which the indicator is hidden.
                paintSizeIndicator.animate().cancel();
                paintSizeIndicator.animate().alpha(0.5f)
                        .setDuration(600)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                paintSizeIndicator.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
            }
        });
        // Undo works in two levels: first it removes the last stroke on the top layer, and only
        // when that layer has no strokes left does it pop the whole layer onto deletedFrames,
        // revealing the previous result. The base layer is never popped.
        RxView.clicks(btnRevoke)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Object o) {
                        if (currentFrame().getTuyaView().getPathSum() > 0) {
                            currentFrame().getTuyaView().backPath();
                        } else {
                            if (getTuyaFrames().size()>1){
                                popFrame();
                            }
                        }
                        updateStatus();
                    }


                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Redo reverses undo in the same order: a stroke removed from the top layer is restored
        // first, and only when none remain is the last popped layer pushed back on top.
        RxView.clicks(btnRecovery)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Object o) {
                        if (currentFrame().getTuyaView().getDeletedPathSum()>0){
                            currentFrame().getTuyaView().recoveryPath();
                        }else {
                            if (deletedFrames.size()>0){
                                pushFrame();
                            }
                        }
                        updateStatus();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }
                    @Override
                    public void onComplete() {

                    }
                });
        // Reset asks for confirmation, then drops every layer above the base and clears the base
        // layer's strokes, returning the view to the original image.
        RxView.clicks(btnRedo)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Object o) {
                        new TwoButtonDialog(getActivity()).setTitle("确认重置所有操作吗？").setNegativeButton("取消", null)
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clearFrames();
                                        currentFrame().getTuyaView().clearPath();
                                        updateStatus();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
    /**
     * The child count check keeps the base layer; the removed top layer is kept in deletedFrames
     * rather than discarded, so pushFrame can add the same view back.
     */
    private void popFrame(){
        if (tuyaContainer.getChildCount()>1){
            TuyaFrame frame = (TuyaFrame) tuyaContainer.getChildAt(tuyaContainer.getChildCount() - 1);
            tuyaContainer.removeViewAt(tuyaContainer.getChildCount() - 1);
            deletedFrames.add(frame);
        }
    }
    final void clearDeletedFrame(){
        if (deletedFrames.size()>0) deletedFrames.clear();
    }
    /**
     * Last in, first out: the most recently popped layer is restored first and becomes the current
     * frame again.
     */
    private void pushFrame(){
        if (deletedFrames.size()>0) {
            TuyaFrame frame = deletedFrames.get(deletedFrames.size()-1);
            deletedFrames.remove(deletedFrames.size()-1);
            tuyaContainer.addView(frame);
        }
    }
    /**
     * Removes every child from index 1 on: with 4 layers, removeViews(1, 3) leaves only the base
     * layer at index 0.
     */
    private void clearFrames(){
        if (tuyaContainer.getChildCount()>1){
            tuyaContainer.removeViews(1,tuyaContainer.getChildCount()-1);
        }
    }
    final void addTuyaFrame() {
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
        int width = bitmap == null ? 0 : bitmap.getWidth();
        int height = bitmap == null ? 0 : bitmap.getHeight();
        TuyaFrame tuyaFrame = new TuyaFrame(requireContext());
        tuyaFrame.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        TuyaView tuyaView = tuyaFrame.getTuyaView();
        ImageView imageView = tuyaFrame.getImageView();
        // Only the base layer loads the source image directly; it must wait for layout to learn
        // its measured size, then sizes its drawing view to match and removes the listener so this
        // runs once. Later layers reuse the stored size, which is why the base layer has to exist
        // first.
        if (tuyaContainer.getChildCount()==0){
            imageView.setImageURI(Uri.fromFile(sourceFile));
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layerContainerWidth=imageView.getWidth();
                    layerContainerHeight=imageView.getHeight();
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layerContainerWidth, layerContainerHeight, Gravity.CENTER);
                    tuyaView.setLayoutParams(lp);
                    imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }else {
            // Layers added before the base layer's first layout pass would get the initial 0 x 0
            // size here.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layerContainerWidth,layerContainerHeight,Gravity.CENTER);
            tuyaView.setLayoutParams(lp);
        }
        // Every layer's drawing view shares this fragment's onTouch, which drives the magnifier.
        tuyaView.setOnTouchListener(this);
        tuyaView.setOnLineChangeListener(new TuyaView.OnLineChangeListener() {
            @Override
            public void onDrawLine(int pathSum) {
                currentFrame().getTuyaView().clearDeletedPath();
                clearDeletedFrame();
                updateStatus();
            }

            @Override
            public void onDeleteLine(int pathSum) {
                updateStatus();
            }
        });
        // Added as the last child, the new layer becomes currentFrame for all later calls.
        tuyaContainer.addView(tuyaFrame);
        updateStatus();
    }
    /**
     * Undo and reset are enabled when a layer sits above the base or the top layer has strokes;
     * redo when any popped layer or removed stroke exists. The preview button shows only when the
     * top layer has strokes, and the selected tool mode is reapplied so a layer just added or
     * pushed back uses it.
     */
    private void updateStatus(){
        btnRevoke.setEnabled(getTuyaFrames().size()>1||currentFrame().getTuyaView().getPathSum()>0);
        btnRedo.setEnabled(getTuyaFrames().size()>1||currentFrame().getTuyaView().getPathSum()>0);
        btnRecovery.setEnabled(deletedFrames.size()>0||currentFrame().getTuyaView().getDeletedPathSum()>0);
        if (currentFrame().getTuyaView().getPathSum()>0){
            layoutPreview.setVisibility(View.VISIBLE);
        }else {
            layoutPreview.setVisibility(View.GONE);
        }
        if (rbPaint.isChecked()) {
            currentFrame().getTuyaView().setPaintMode(0, paintSizeSeek.getProgress());
            ivPreview.setPaintSize(paintSizeSeek.getProgress());
            layoutPaintSize.setVisibility(View.VISIBLE);
            circleTips.setVisibility(View.INVISIBLE);
        }else {
            currentFrame().getTuyaView().setPaintMode(1, 4);
            ivPreview.setPaintSize(8);
            circleTips.setVisibility(View.VISIBLE);
            layoutPaintSize.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hit test in screen coordinates with a 16 dp margin on the left and top: at density 2.0 the
     * margin is 32 px, so a 300 x 300 view at (100, 200) gives x = 68, y = 168, w = h = 332,
     * accepting rx from 68 to 400 and ry from 168 to 500.
     */
    private boolean isViewContains(View v,float rx,float ry){
        int padding = (int) (16*getResources().getDisplayMetrics().density);
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        int x = l[0] - padding;
        int y = l[1] - padding;
        int w = v.getWidth() + padding;
        int h = v.getHeight() + padding;
        return !(rx < x || rx > (x + w) || ry < y || ry > (y + h));
    }

    /**
     * Save taps are throttled to one per 500 ms before calling onActionClick, and the button is
     * labelled with the save string.
     */
    private void setupActionBar(TextView btnActionBar) {
        RxView.clicks(btnActionBar)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Object o) {
                        ImageWatermarkRemoveFragment.this.onActionClick(btnActionBar);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        btnActionBar.setText(getString(R.string.save));
    }

    private void setupToolBar(View root){
        TextView tvTitle = root.findViewById(R.id.title);
        tvTitle.setText(getText(R.string.remove_image_watermark));
    }

    @Override
    protected boolean dispatchBackPressed() {
        return super.dispatchBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saving needs an existing source file and VIP status; otherwise it shows an error or the
     * payment prompt and stops.
     */
    public void onActionClick(View view) {
        if (sourceFile == null || !sourceFile.exists()) {
            Toast.makeText(getContext(), R.string.error_output, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!MainApplication.SharedInstance().isVip()) {
            new PromptPaymentDialog(this, getString(R.string.vip_required))
                    .show(getParentFragmentManager(), null);
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", "保存中");
        // The top layer's image view is drawn at its on-screen size into a bitmap, written as a
        // PNG named from the source path into the external cache, and then passed to SaveMediaUtil
        // with the source file's extension and a random UUID name.
        File temp = new File(requireContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png"));
        try {
            ImageView ivOperator = currentFrame().getImageView();
            Bitmap bitmap = Bitmap.createBitmap(ivOperator.getWidth(), ivOperator.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            ivOperator.draw(canvas);
            FileUtil.saveBitmap(bitmap, temp);
            SaveMediaUtil.saveMedia(getContext(), Uri.fromFile(temp), com.zenratix.dashen.bean.MediaType.IMAGE, UUID.randomUUID().toString(), FileUtil.getExtension(sourceFile.getName()), null, false);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            return;
        }
        progressDialog.dismiss();

        saved = true;

        // The saved-dialog receives a FileProvider content URI for the cached PNG so other apps
        // can be given access to it.
        Uri uri = FileProvider.getUriForFile(requireContext(), "com.zenratix.dashen.fileprovider", temp);
        new SavedDialog(this, uri, com.zenratix.dashen.bean.MediaType.IMAGE, "已保存至相册")
                .show(getParentFragmentManager(), null);
    }

    /**
     * While the edits are unsaved, back is consumed by returning true and a confirmation dialog is
     * shown; confirming pops this fragment and hides the dialog.
     */
    @Override
    protected boolean onBackPressed() {
        if (!saved) {
            new TwoButtonDialog(getActivity())
                    .setTitle("文件尚未保存")
                    .setMessage("您的所有编辑将会丢失，是否确定放弃？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", view -> {
                        Objects.requireNonNull(getNavigationFragment()).popFragment();
                        hideDialog();
                    })
                    .show();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Drives the magnifier. On each DOWN or MOVE the whole layer stack is drawn into a new bitmap
     * and shifted so the touch point sits at the magnifier's centre; returning false leaves the
     * event to the drawing view's own handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                ivPreview.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        ivPreview.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
                Bitmap bitmap = Bitmap.createBitmap(tuyaContainer.getWidth(), tuyaContainer.getHeight(),Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Matrix m = new Matrix();
                // Touch coordinates are relative to the centred drawing view, so half the width
                // difference is added to reach container coordinates: with container 1080, layer
                // 900, magnifier 300 and x = 100, the point is 190 and the translation is -(190 -
                // 150) = -40, putting it at the magnifier's centre.
                m.setTranslate(-(event.getX()+(tuyaContainer.getWidth()-layerContainerWidth)/2f - ((float) ivPreview.getWidth() / 2)), -(event.getY()+(tuyaContainer.getHeight()-layerContainerHeight)/2f - ((float) ivPreview.getHeight() / 2)));
                tuyaContainer.draw(canvas);
                ivPreview.setImageBitmap(bitmap);
                ivPreview.setImageMatrix(m);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivPreview.getLayoutParams();
                // Each new touch starts with the magnifier on the left; if the finger is inside
                // its enlarged bounds, it is moved to the right side instead.
                lp.gravity = Gravity.START;
                ivPreview.setLayoutParams(lp);
                // Move the magnifier to the other side when the finger is over it
                if (isViewContains(ivPreview,event.getRawX(),event.getRawY())){
                    if (lp.gravity==Gravity.START){
                        lp.gravity = Gravity.END;
                    }else {
                        lp.gravity = Gravity.START;
                    }
                    ivPreview.setLayoutParams(lp);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the magnifier fades to 0.3 alpha over 300 ms and is then
                // hidden.
                ivPreview.animate().alpha(0.3f).setDuration(300).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ivPreview.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();
                break;
            // While dragging, the snapshot and offset are rebuilt for the new point, and the
            // magnifier swaps sides each time the finger falls inside its bounds.
            case MotionEvent.ACTION_MOVE:
                bitmap = Bitmap.createBitmap(tuyaContainer.getWidth(), tuyaContainer.getHeight(),Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                m = new Matrix();
                m.setTranslate(-(event.getX()+(tuyaContainer.getWidth()-layerContainerWidth)/2f - ((float) ivPreview.getWidth() / 2)), -(event.getY()+(tuyaContainer.getHeight()-layerContainerHeight)/2f - ((float) ivPreview.getHeight() / 2)));
                tuyaContainer.draw(canvas);
                ivPreview.setImageBitmap(bitmap);
                ivPreview.setImageMatrix(m);
                if (isViewContains(ivPreview,event.getRawX(),event.getRawY())){
                    lp = (FrameLayout.LayoutParams) ivPreview.getLayoutParams();
                    if (lp.gravity==Gravity.START){
                        lp.gravity = Gravity.END;
                    }else {
                        lp.gravity = Gravity.START;
                    }
                    ivPreview.setLayoutParams(lp);
                }
                break;
        }
        return false;
    }
}
