/*
 * When its owner is destroyed, this observer detaches itself and removes its media callback from
 * the service's global callbacks, so the callback stays registered there no longer than its owner
 * lives.
 */
package com.zenratix.dashen.service.impl;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import dssy.MediaDownloadCallback;
import dssy.MediaDownloadServiceImpl;

public final class MediaDownloadServiceImpl$addGlobalCallback$1$1 implements DefaultLifecycleObserver
{

	public final MediaDownloadServiceImpl service;
	public final MediaDownloadCallback mediaDownloadCallback;

	public MediaDownloadServiceImpl$addGlobalCallback$1$1(final MediaDownloadServiceImpl service, final MediaDownloadCallback mediaDownloadCallback)
	{
		this.service = service;
		this.mediaDownloadCallback = mediaDownloadCallback;
	}

	@Override
	public void onDestroy(final LifecycleOwner lifecycleOwner)
	{
		lifecycleOwner.getLifecycle().removeObserver(this);
		// No null check runs on the callback before it is removed.
		service.globalCallbacks.remove(mediaDownloadCallback);
	}
}
