/*
 * Application object that stores itself in a static field for getInstance and creates one
 * QBResRequestExecutor, handed out by getQbResRequestExecutor. onCreate also sets
 * Configs.fileDirectory to the app's files directory with a trailing slash.
 */
package com.jallavex.hifitravels;

import com.jallavex.hifitravels.videocalling.utils.QBResRequestExecutor;
import com.quickblox.sample.core.CoreApp;

public class MyApplication extends CoreApp {

    private static MyApplication instance;
    private QBResRequestExecutor requestExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        Configs.fileDirectory = getFilesDir().getAbsolutePath() + "/";
        requestExecutor = new QBResRequestExecutor();
    }

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    public synchronized QBResRequestExecutor getQbResRequestExecutor() {
        return requestExecutor;
    }
}
