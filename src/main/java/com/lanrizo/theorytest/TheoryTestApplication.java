package com.lanrizo.theorytest;

import android.app.Application;

import app.sync.PurchaseManager;

/**
 * The app's start: PurchaseManager is configured once here, before MainActivity.onCreate uses it.
 */
public class TheoryTestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PurchaseManager.INSTANCE.configure(this);
    }
}
