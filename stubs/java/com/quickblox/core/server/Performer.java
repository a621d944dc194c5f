// Stand-in for the QuickBlox SDK (service not available here): a request run now or answered later on the main thread.
package com.quickblox.core.server;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

public abstract class Performer<T> {
    public abstract T perform() throws QBResponseException;

    public void performAsync(final QBEntityCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = perform();
                } catch (QBResponseException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result, new Bundle());
            }
        });
    }
}
