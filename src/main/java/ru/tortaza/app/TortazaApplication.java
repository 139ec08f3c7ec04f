/*
 * Runs FirebaseConnection.initializeSaved once each time the application process is created.
 */
package ru.tortaza.app;

import android.app.Application;

public final class TortazaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseConnection.initializeSaved(this);
    }
}
