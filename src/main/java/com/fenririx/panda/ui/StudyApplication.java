package com.fenririx.panda.ui;

import app.util.AppSettings;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.danikula.videocache.HttpProxyCacheServer;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;

public class StudyApplication extends Application {
	public static StudyApplication instance;

	public HttpProxyCacheServer cache;

	public static StudyApplication getInstance() {
		return instance;
	}

	/**
	 * The context's application must be a StudyApplication or the cast throws. The cache is built
	 * on the first call and reused afterwards.
	 */
	public static HttpProxyCacheServer getCache(Context context) {
		StudyApplication app = (StudyApplication) context.getApplicationContext();
		HttpProxyCacheServer cache = app.cache;
		if (cache == null) {

			cache = app.createCache();
			app.cache = cache;
		}
		return cache;
	}

	public AppSettings getSettings() {
		return settings;
	}

	public AppSettings settings;

	// Use external storage unless it is unmounted and removable; limit is 1 GB.
	public final HttpProxyCacheServer createCache() {
		File cacheDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment
				.isExternalStorageRemovable() ? getExternalFilesDir(null) : getFilesDir();
		// 1024 × 1024 × 1024 = 1,073,741,824 bytes.
		return new HttpProxyCacheServer.Builder(this).cacheDirectory(cacheDir)
				.maxCacheSize(1024L * 1024L * 1024L).build();
	}

	public String speechAppId = "YOUR_IFLYTEK_APP_ID";

	@Override
	public void onCreate() {
		super.onCreate();
		// Called before createUtility so the setting is in place when the utility starts.
		Setting.setLocationEnable(false);
		SpeechUtility.createUtility(StudyApplication.this, "appid=" + speechAppId);
		// Set before the settings are built, so code run while they are constructed sees this app
		// through getInstance(). Before this line, getInstance() returns null.
		instance = this;
		settings = new AppSettings(this);
	}
}
