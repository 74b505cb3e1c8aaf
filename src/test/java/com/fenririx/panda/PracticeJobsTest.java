/*
 * Opens the practice list from the detail tab and checks the titles of its two groups. The first
 * practice of the first group downloads, unpacks and opens a picture-words game with five games
 * and its level name, and the zip is gone afterwards. An item in the second group is refused with
 * a message, while the second practice of the first group opens the panda game. openPractice waits
 * for the list to fill from the API before any item is clicked.
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fenririx.panda.ui.activity.ExpansionPracticeActivity;
import com.fenririx.panda.ui.activity.MainActivity;
import com.fenririx.panda.ui.activity.topic.TopicPandaActivity;
import com.fenririx.panda.ui.activity.topic.TopicPictureWordsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.ui.widget.DownloadProgressDialog;
import app.util.FileUtils;

public class PracticeJobsTest extends TabsJobsBase {

    @Test
    public void practiceListOpensTheFirstGameOfADownloadedPractice() {
        ExpansionPracticeActivity practice = openPractice();
        assertEquals("Words", text(row(practice.recyclerView, 0), R.id.practice_title));
        assertEquals("Sentences", text(row(practice.recyclerView, 1), R.id.practice_title));
        // Item (0, 0) is the first practice of the first group.
        practiceItem(practice, 0, 0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);
        Intent game = screenOpenedBy(practice);
        assertEquals(TopicPictureWordsActivity.class.getName(), game.getComponent().getClassName());
        // The game screen gets the whole game list as JSON: five games, the first of type 3.
        JSONArray games = JSON.parseArray(game.getStringExtra("jsonStr"));
        assertEquals(5, games.size());
        assertEquals(3, (int) games.getJSONObject(0).getInteger("gameType"));
        assertEquals("Practice1", game.getStringExtra("level"));
        File storage = new File(FileUtils.getStorageDir(app));
        assertTrue(new File(storage, "practice1/practice_android.json").isFile());
        // The unpacked file stays, but the zip is deleted.
        assertFalse(new File(storage, "practice1.zip").exists());
    }

    @Test
    public void aLaterGroupIsNotOpenedAndAPandaPracticeOpensThePandaGame() {
        ExpansionPracticeActivity practice = openPractice();
        // Practices in the second group are not open yet.
        practiceItem(practice, 1, 0).performClick();
        assertEquals("Not yet open, stay tuned.", message());
        assertNull(shadowOf(practice).getNextStartedActivity());
        practiceItem(practice, 0, 1).performClick();
        Intent game = screenOpenedBy(practice);
        assertEquals(TopicPandaActivity.class.getName(), game.getComponent().getClassName());
        // The second practice gets the level name Practice2.
        assertEquals("Practice2", game.getStringExtra("level"));
    }

    private ExpansionPracticeActivity openPractice() {
        MainActivity main = startApp();
        main.secondFragment.practiceButton.performClick();
        ExpansionPracticeActivity practice = open(main, ExpansionPracticeActivity.class);
        // The two groups load from the API before any item can be clicked.
        waitUntil(() -> rowCount(practice.recyclerView) == 2);
        return practice;
    }
}
