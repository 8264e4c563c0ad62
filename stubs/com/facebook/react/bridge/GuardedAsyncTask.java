// Stand-in for React Native's GuardedAsyncTask: an AsyncTask whose background work hands a runtime
// exception to the React context's exception handler instead of losing it.
package com.facebook.react.bridge;

import android.os.AsyncTask;

public abstract class GuardedAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, Void> {
  private final NativeModuleCallExceptionHandler exceptionHandler;

  protected GuardedAsyncTask(NativeModuleCallExceptionHandler exceptionHandler) {
    this.exceptionHandler = exceptionHandler;
  }

  @SafeVarargs
  @Override
  protected final Void doInBackground(Params... params) {
    try {
      doInBackgroundGuarded(params);
    } catch (RuntimeException e) {
      exceptionHandler.handleException(e);
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  protected abstract void doInBackgroundGuarded(Params... params);
}
