package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.TextUtils;

import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.MainActivity;

import org.junit.Test;

public class StartJobsTest extends JobsBase {

    @Test
    public void startSavesTheTokenAndOpensTheMainScreen() {
        MainActivity main = startApp();
        assertFalse(TextUtils.isEmpty(StudyApplication.getInstance().getSpeechHelper().getToken()));
        assertEquals(MainActivity.class, main.getClass());
    }
}
