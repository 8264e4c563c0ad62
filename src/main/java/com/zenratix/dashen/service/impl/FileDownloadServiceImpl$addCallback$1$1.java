/*
 * A lifecycle observer bound to one url, file path and download callback. When its owner is
 * destroyed, it detaches itself and removes that callback from the service's callback list for
 * that url and file, so the service no longer holds the callback.
 */
package com.zenratix.dashen.service.impl;

import dssy.CallbackKey;
import androidx.lifecycle.DefaultLifecycleObserver;
import dssy.FileDownloadCallback;
import dssy.FileDownloadServiceImpl;
import kotlin.jvm.internal.Intrinsics;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.CopyOnWriteArrayList;

public final class FileDownloadServiceImpl$addCallback$1$1 implements DefaultLifecycleObserver
{

	public final FileDownloadServiceImpl service;
	public final String url;
	public final String filePath;
	public final FileDownloadCallback fileDownloadCallback;

	public FileDownloadServiceImpl$addCallback$1$1(final FileDownloadServiceImpl service,
		final String url, final String filePath, final FileDownloadCallback fileDownloadCallback)
	{
		this.service = service;
		this.url = url;
		this.filePath = filePath;
		this.fileDownloadCallback = fileDownloadCallback;
	}

	@Override
	public void onDestroy(final LifecycleOwner lifecycleOwner)
	{
		// Detaching first clears the lifecycle's reference to this observer before the cleanup
		// runs.
		lifecycleOwner.getLifecycle().removeObserver(this);
		// Drop the callback registered for this url and file once the owner is gone
		Intrinsics.checkNotNullParameter(url, "url");
		Intrinsics.checkNotNullParameter(filePath, "filePath");
		Intrinsics.checkNotNullParameter(fileDownloadCallback, "fileDownloadCallback");
		// A new CallbackKey is built from url and filePath, so the lookup only works if keys match
		// by those values; if no list is stored for the key, nothing is removed.
		final CopyOnWriteArrayList callbacks = (CopyOnWriteArrayList) service.callbacks.get(new CallbackKey(url, filePath));
		if (callbacks != null)
		{
			callbacks.remove(fileDownloadCallback);
		}
	}
}
