package com.fenririx.panda.ui;

import a.b.a.f;
import app.util.g;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;

public class StudyApplication extends Application {
	public static StudyApplication instance;

	public f cache;

	public static StudyApplication getInstance() {
		return instance;
	}

	/**
	 * The context's application must be a StudyApplication or the cast throws. The cache is built
	 * on the first call and reused afterwards.
	 */
	public static f getCache(Context context) {
		StudyApplication app = (StudyApplication) context.getApplicationContext();
		f cache = app.cache;
		if (cache == null) {

			cache = app.createCache();
			app.cache = cache;
		}
		return cache;
	}

	public g getSpeechHelper() {
		return speechHelper;
	}

	public g speechHelper;

	// Use external storage unless it is unmounted and removable; limit is 1 GB.
	public final f createCache() {
		File cacheDir = "mounted".equals(Environment.getExternalStorageState()) || !Environment
				.isExternalStorageRemovable() ? getExternalFilesDir(null) : getFilesDir();
		// 1024 × 1024 × 1024 = 1,073,741,824 bytes.
		return new f.b_2(this).c(cacheDir).d(1024L * 1024L * 1024L).a();
	}

	public String speechAppId = "YOUR_IFLYTEK_APP_ID";

	@Override
	public void onCreate() {
		super.onCreate();
		// Called before createUtility so the setting is in place when the utility starts.
		Setting.setLocationEnable(false);
		SpeechUtility.createUtility(StudyApplication.this, "appid=" + speechAppId);
		// Set before speechHelper is built, so code run while g is constructed sees this app
		// through getInstance(). Before this line, getInstance() returns null.
		instance = this;
		speechHelper = new g(this);
	}
}
