/*
 * React Native module exposing two promise-based methods to JS: copying an existing local media
 * URI into shared media storage, and downloading a remote image into it. Each call builds a
 * GuardedAsyncTask that runs on AsyncTask's thread pool. The task calls SaveMediaUtil or
 * DownloadImageUtil and resolves the promise with the saved path, or rejects it with the
 * SaveMediaException code and message. getConstants hands JS the MediaType names, so JS sends back
 * the same strings that MediaType.fromName parses.
 */
package com.zenratix.dashen.savemedia;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.react.bridge.GuardedAsyncTask;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zenratix.dashen.bean.MediaType;
import com.zenratix.dashen.exceptions.SaveMediaException;

import java.util.HashMap;
import java.util.Map;

public class SaveMediaModule extends ReactContextBaseJavaModule {
    public static final String NAME = "SaveMediaModule";
    private final static String ERROR_UNABLE_TO_SAVE = "E_UNABLE_TO_SAVE";
    private final static String ERROR_UNABLE_TO_LOAD = "E_UNABLE_TO_LOAD";

    public SaveMediaModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // Keys are the JS-side constant names and values are the strings later passed as the type
        // argument of saveToSharedMediaStorage.
        constants.put("VIDEO", MediaType.VIDEO.getName());
        constants.put("AUDIO", MediaType.AUDIO.getName());
        constants.put("IMAGE", MediaType.IMAGE.getName());
        return constants;
    }


    @ReactMethod
    public void saveToSharedMediaStorage(String uri, String type, ReadableMap options, Promise promise) {
        new SaveToCameraRoll(getReactApplicationContext(), Uri.parse(uri), type, options, promise).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @ReactMethod
    public void downloadRemoteImageToMediaStorage(String url, String filename, Promise promise) {
        new DownloadRemoteImage(getReactApplicationContext(), url, filename, promise).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Background task for downloadRemoteImageToMediaStorage that holds the promise until the
     * download and save finish.
     */
    private static class DownloadRemoteImage extends GuardedAsyncTask<Void, Void> {
        private final Context mContext;
        private final Promise mPromise;
        private String url;
        private String filename;

        public DownloadRemoteImage(ReactContext context, String url, String filename, Promise promise) {
            // GuardedAsyncTask hands runtime exceptions that escape doInBackgroundGuarded to the
            // React context's exception handler, so only SaveMediaException reaches the promise.
            super(context.getExceptionHandler());
            mContext = context;
            mPromise = promise;
            this.url = url;
            this.filename = filename;
        }

        @Override
        protected void doInBackgroundGuarded(Void... params) {
            try {
                String file = DownloadImageUtil.downloadImage(mContext, this.url, this.filename);
                mPromise.resolve(file);
            } catch (SaveMediaException e) {
                // The code may be null when the exception was built without one.
                mPromise.reject(e.getCode(), e.getMessage());
            }
        }
    }

    /**
     * Background task for saveToSharedMediaStorage that reads its save parameters from the JS
     * options map.
     */
    private static class SaveToCameraRoll extends GuardedAsyncTask<Void, Void> {
        private final Context mContext;
        private final Uri mUri;
        private final Promise mPromise;
        private final String mType;
        private final ReadableMap mOptions;


        public SaveToCameraRoll(ReactContext context, Uri uri, String type, ReadableMap options, Promise promise) {
            super(context.getExceptionHandler());
            mContext = context;
            mUri = uri;
            mType = type;
            mPromise = promise;
            mOptions = options;
        }

        @Override
        protected void doInBackgroundGuarded(Void... params) {
            try {
                // Options are read by the keys filename, extension, mineType and deleteSourceFile.
                // If MediaType.fromName yields null for the given type string, saveMedia rejects
                // with MISSING_PARAMS.
                String file = SaveMediaUtil.saveMedia(mContext, this.mUri,
                        MediaType.fromName(this.mType),
                        this.mOptions.getString("filename"),
                        this.mOptions.getString("extension"),
                        this.mOptions.getString("mineType"),
                        this.mOptions.getBoolean("deleteSourceFile"));
                mPromise.resolve(file);
            } catch (SaveMediaException e) {
                mPromise.reject(e.getCode(), e.getMessage());
            }
        }


    }
}
