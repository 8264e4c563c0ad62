/*
 * A lifecycle observer that, when its owner is destroyed, detaches itself and removes its callback
 * from the service's global callbacks, which are not tied to any url or file.
 */
package com.zenratix.dashen.service.impl;

import androidx.lifecycle.DefaultLifecycleObserver;
import dssy.FileDownloadCallback;
import dssy.FileDownloadServiceImpl;
import kotlin.jvm.internal.Intrinsics;
import androidx.lifecycle.LifecycleOwner;

public final class FileDownloadServiceImpl$addGlobalCallback$1$1 implements DefaultLifecycleObserver
{

	public final FileDownloadServiceImpl service;
	public final FileDownloadCallback fileDownloadCallback;

	public FileDownloadServiceImpl$addGlobalCallback$1$1(final FileDownloadServiceImpl service, final FileDownloadCallback fileDownloadCallback)
	{
		this.service = service;
		this.fileDownloadCallback = fileDownloadCallback;
	}

	@Override
	public void onDestroy(final LifecycleOwner lifecycleOwner)
	{
		// Detaching first drops the lifecycle's reference to this observer.
		lifecycleOwner.getLifecycle().removeObserver(this);
		Intrinsics.checkNotNullParameter(fileDownloadCallback, "fileDownloadCallback");
		// Only this callback instance is passed to remove; the other global callbacks are not
		// touched.
		service.globalCallbacks.remove(fileDownloadCallback);
	}
}
