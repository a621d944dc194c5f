// Stand-in for the QuickBlox SDK (service not available here): push subscriptions, of which there are none here.
package com.quickblox.messages.services;

import android.content.Context;

public class SubscribeService {
    /** No push service can be reached here, so the device is never subscribed: nothing to undo. */
    public static void unSubscribeFromPushes(Context context) {
    }
}
