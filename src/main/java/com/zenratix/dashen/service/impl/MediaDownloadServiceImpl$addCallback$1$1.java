/*
 * The media-download version of the per-download cleanup: when its owner is destroyed, it detaches
 * from the lifecycle and removes its callback from the list stored under the url and file path
 * key.
 */
package com.zenratix.dashen.service.impl;

import dssy.CallbackKey;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import dssy.MediaDownloadCallback;
import dssy.MediaDownloadServiceImpl;

import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaDownloadServiceImpl$addCallback$1$1 implements DefaultLifecycleObserver
{

	public final MediaDownloadServiceImpl service;
	public final String url;
	public final String filePath;
	public final MediaDownloadCallback mediaDownloadCallback;

	public MediaDownloadServiceImpl$addCallback$1$1(final MediaDownloadServiceImpl service,
		final String url, final String filePath, final MediaDownloadCallback mediaDownloadCallback)
	{
		this.service = service;
		this.url = url;
		this.filePath = filePath;
		this.mediaDownloadCallback = mediaDownloadCallback;
	}

	@Override
	public void onDestroy(final LifecycleOwner lifecycleOwner)
	{
		// The observer is unhooked before the service's map is touched.
		lifecycleOwner.getLifecycle().removeObserver(this);
		// Drop the callback registered for this url and file once the owner is gone
		final CopyOnWriteArrayList callbacks = (CopyOnWriteArrayList) service.callbacks.get(new CallbackKey(url, filePath));
		// Unlike the file-download observer, no null checks run on the fields here; if no list
		// exists for the key, there is nothing to remove.
		if (callbacks != null)
		{
			callbacks.remove(mediaDownloadCallback);
		}
	}
}
