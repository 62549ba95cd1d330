/*
 * Application subclass that runs at process start, keeps the application context, opens the shared
 * SettingsStore and loads the sound flag into soundOff. Both torch controllers read that flag
 * through getInstance().
 */
package com.gardatix.chocolate.torch;

import android.app.Application;
import android.content.Context;

import com.gardatix.chocolate.torch.util.SettingsStore;

public class AppController extends Application {
    private SettingsStore settings;
	public static final String TAG = AppController.class.getSimpleName();
    protected static Context appContext = null;
    private static AppController instance;
    public static synchronized AppController getInstance() { return instance; }
    public boolean soundOff = false;
    public void loadSoundSetting () {
        soundOff = settings.getBoolean("turnOfSound");
    }

	@Override
	public void onCreate() {
		super.onCreate();
        appContext = getApplicationContext();
        settings = SettingsStore.getInstance(getApplicationContext());
        loadSoundSetting();
		// The instance is published only after the setting is loaded, so getInstance() returns
		// null until onCreate has finished.
		instance = this;

    }
}
