/*
 * Plays each practice game screen and checks what it hands on. Each game reads a JSON queue from
 * its jsonStr extra, plays the first entry, then starts the screen for the next entry with the
 * rest of the queue, the score and the level, and finishes itself. Tests either enter through the
 * practice list (tapPractice, then open) or start a game directly on a sublist of the unzipped
 * practice_android.json through game or start. At the end of a queue a game instead shows its
 * grade or closes. Some games also write a Level&n entry to the stored records, which several
 * tests read with records().
 */
package com.fenririx.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.base.ui.adapter.PracticeAdapter;
import app.util.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenririx.panda.ui.StudyApplication;
import com.fenririx.panda.ui.activity.ExpansionPracticeActivity;
import com.fenririx.panda.ui.activity.topic.TopicFlashlightActivity;
import com.fenririx.panda.ui.activity.topic.TopicJudgeActivity;
import com.fenririx.panda.ui.activity.topic.TopicLinkActivity;
import com.fenririx.panda.ui.activity.topic.TopicPandaActivity;
import com.fenririx.panda.ui.activity.topic.TopicPictureWordsActivity;
import com.fenririx.panda.ui.activity.topic.TopicTrainActivity;
import com.fenririx.panda.ui.activity.topic.TopicVideoActivity;
import com.iflytek.cloud.SpeechEvaluator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 18 to 24: the practice games, each opened with the queue the screen before hands on. */
public class GameJobsTest extends PlayBase {

    /** Opens the practice list and taps item `item` of the first group; returns the list screen. */
    private ExpansionPracticeActivity tapPractice(int item) {
        // Builds and resumes the list screen. Its first row is not bound right after setup, so the
        // test waits for position 0 before it reaches into that row's items layout.
        ExpansionPracticeActivity list = Robolectric.buildActivity(ExpansionPracticeActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycler);
        until(() -> rows.findViewHolderForAdapterPosition(0) != null);
        ((PracticeAdapter.PracticeViewHolder) rows.findViewHolderForAdapterPosition(0)).itemsLayout.getChildAt(item).performClick();
        // Waits for the started intent instead of checking at once, because the tap does not start
        // the game right away.
        until(() -> shadowOf(list).peekNextStartedActivity() != null);
        return list;
    }

    /** The game queue of a practice zip, fetched and unzipped as the list screen does. */
    private JSONArray practiceQueue(String name) {
        // unzip returns the parsed control file, and its data.gameList array is the game queue.
        return unzip(name, "practice_android.json").getJSONObject("data").getJSONArray("gameList");
    }

    /** Starts a game as the screen before it does: the queue from its own entry on, the score and level. */
    private <T extends Activity> T game(Class<T> cls, List<Object> queue, Integer scoreNum, String level) {
        // Hands back the started screen itself; start is used instead where a test needs the
        // controller to drive the lifecycle.
        return start(cls, queue, scoreNum, level).get();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> cls, List<Object> queue, Integer scoreNum, String level) {
        Intent intent = new Intent(app, cls).putExtra("jsonStr", JSON.toJSONString(queue)).putExtra("level", level);
        // A null scoreNum adds no extra at all, as when a queue is started from the list screen.
        if (scoreNum != null) intent.putExtra("scoreNum", scoreNum);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The user taps the screen's back button; the screen then goes away as on a device. */
    private static void leave(ActivityController<?> game, int back) {
        // The back tap must finish the screen. pause, stop and destroy then run as the system
        // would, so delayed work scheduled earlier meets a destroyed screen.
        game.get().findViewById(back).performClick();
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
    }

    /** Checks the screen `from` opened next, with the rest of the queue, score and level. */
    private void opened(Activity from, Class<?> cls, JSONArray queue, int rest, int scoreNum, String level) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // rest is the index of the first entry the next screen must receive. For example, rest 2
        // on a five-entry queue expects entries 2 to 4.
        assertEquals(new JSONArray(queue.subList(rest, queue.size())), JSON.parseArray(next.getStringExtra("jsonStr")));
        assertEquals(scoreNum, next.getIntExtra("scoreNum", 0));
        assertEquals(level, next.getStringExtra("level"));
        assertTrue(from.isFinishing());
    }

    /** The queue the list screen read from an unzipped practice folder. */
    private JSONArray queueOnDisk(String name) {
        // Reads the file that the list screen unzipped, so hand-offs from list-started games are
        // compared with exactly what that screen loaded.
        return JSON.parseObject(FileUtils.readFile(FileUtils.getStorageDir(app) + "/" + name + "/practice_android.json"))
                .getJSONObject("data").getJSONArray("gameList");
    }

    private static View card(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Plays a judge game through: the right picture of each option once taps are on. */
    private void answerJudge(TopicJudgeActivity game) {
        View one = game.findViewById(R.id.iv_option1);
        View two = game.findViewById(R.id.iv_option2);
        until(one::hasOnClickListeners);
        one.performClick();
        until(two::hasOnClickListeners);
        two.performClick();
    }

    private static int resId(View view) {
        // Grade bars are told apart by the resource their background drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void pictureWordsShowsPicturesScoresReadingRetriesOnceAndHandsTheQueueOn() {
        // The first item of the first group opens picture words.
        TopicPictureWordsActivity game = open(tapPractice(0), TopicPictureWordsActivity.class);
        TextView score = game.findViewById(R.id.score_text);
        // banana is heard where apple is expected, so the score shows 0 and the apple prompt plays
        // again for the one retry.
        SpeechEvaluator.hear("banana");
        until(() -> "0".equals(score.getText().toString()));
        assertTrue(heard("/practice1/audio/apple.mp3"));
        assertNotNull(((ImageView) game.findViewById(R.id.lefthand_image)).getDrawable());
        assertNotNull(((ImageView) game.findViewById(R.id.righthand_image)).getDrawable());
        SpeechEvaluator.hear("apple");
        until(() -> "100".equals(score.getText().toString()));
        // After dog, the game hands the rest of the queue on to link with the score of 100.
        SpeechEvaluator.hear("dog");
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertTrue(heard("/practice1/audio/dog.mp3"));
        opened(game, TopicLinkActivity.class, queueOnDisk("practice1"), 1, 100, "Practice1");
    }

    @Test
    public void pandaCardsReactToTapsShowStarsAndHandTheQueueOn() {
        TopicPandaActivity game = open(tapPractice(1), TopicPandaActivity.class);
        RecyclerView cards = game.findViewById(R.id.optionsRecycler);
        until(() -> cards.findViewHolderForAdapterPosition(3) != null);
        View wrong = card(cards, 0).findViewById(R.id.img);
        // A wrong card is made unclickable for a while and then clickable again.
        wrong.performClick();
        until(() -> !wrong.isClickable());
        until(wrong::isClickable);
        card(cards, 1).findViewById(R.id.img).performClick();
        // The right card plays its audio. The test waits for the cards to show again before it
        // goes on.
        until(() -> heard("/practice2/audio/animals.mp3") && cards.getVisibility() == View.VISIBLE);
        card(cards, 1).findViewById(R.id.img).performClick();
        play(1000);
        card(cards, 2).findViewById(R.id.img).performClick();
        View result = game.findViewById(R.id.resultLayout);
        until(() -> result.getVisibility() == View.VISIBLE);
        play(2000);
        // The resulting score gives two stars lit and the third dark. The next button then hands
        // on with score 0.
        assertEquals(1f, game.findViewById(R.id.starTwo).getAlpha(), 0f);
        assertEquals(0f, game.findViewById(R.id.starThree).getAlpha(), 0f);
        game.findViewById(R.id.nextButton).performClick();
        opened(game, TopicJudgeActivity.class, queueOnDisk("practice2"), 1, 0, "Practice2");
    }

    @Test
    public void judgeTakesTheRightPictureAndHandsTheQueueOn() {
        JSONArray queue = practiceQueue("practice2");
        TopicJudgeActivity game = game(TopicJudgeActivity.class, queue.subList(1, queue.size()), null, "Practice2");
        View one = game.findViewById(R.id.iv_option1);
        View two = game.findViewById(R.id.iv_option2);
        until(one::hasOnClickListeners);
        // Option two is wrong in the first round, so it stays fully visible. The right option one
        // fades to alpha 0 within 600 ms.
        two.performClick();
        play(600);
        assertEquals(1f, two.getAlpha(), 0f);
        until(one::hasOnClickListeners);
        one.performClick();
        play(600);
        assertEquals(0f, one.getAlpha(), 0f);
        // In the second round option two is right; it becomes tappable once the banana audio has
        // played.
        until(() -> heard("/practice2/audio/banana.mp3") && two.hasOnClickListeners());
        two.performClick();
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        opened(game, TopicVideoActivity.class, queue, 2, 0, "Practice2");
    }

    @Test
    public void linkPairsVanishWrongPairsShakeAndTheQueueGoesOn() {
        JSONArray queue = practiceQueue("practice1");
        TopicLinkActivity game = game(TopicLinkActivity.class, queue.subList(1, queue.size()), 100, "Practice1");
        RecyclerView grid = game.findViewById(R.id.rv_card);
        until(() -> grid.findViewHolderForAdapterPosition(3) != null);
        // Cards 0 and 1 do not pair, so both shake, with translationX off zero 100 ms later and
        // settled by 600 ms.
        card(grid, 0).performClick();
        card(grid, 1).performClick();
        play(100);
        assertTrue(card(grid, 0).getTranslationX() != 0 && card(grid, 1).getTranslationX() != 0);
        play(500);
        // Cards 0 and 3 pair, so both fade to alpha 0 while card 1 stays visible. Pairing 1 with 2
        // then ends the game.
        card(grid, 0).performClick();
        card(grid, 3).performClick();
        play(600);
        assertEquals(0f, card(grid, 0).getAlpha(), 0f);
        assertEquals(0f, card(grid, 3).getAlpha(), 0f);
        assertEquals(1f, card(grid, 1).getAlpha(), 0f);
        card(grid, 1).performClick();
        card(grid, 2).performClick();
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        opened(game, TopicFlashlightActivity.class, queue, 2, 100, "Practice1");
    }

    @Test
    public void flashlightMovesOverThePicturesAndTheRightChoiceWins() {
        JSONArray queue = practiceQueue("practice1");
        TopicFlashlightActivity game = game(TopicFlashlightActivity.class, queue.subList(2, queue.size()), 100, "Practice1");
        View light = game.findViewById(R.id.layout);
        View choices = game.findViewById(R.id.optionContainer);
        View[] pictures = {game.findViewById(R.id.optionImageOne), game.findViewById(R.id.optionImageTwo)};
        int[] wrong = {R.id.choiceOneButton, R.id.choiceTwoButton};
        int[] right = {R.id.choiceTwoButton, R.id.choiceOneButton};
        for (int round = 0; round < 2; round++) {
            // Three taps on the light reveal the round's picture.
            for (int tap = 0; tap < 3; tap++) {
                until(light::hasOnClickListeners);
                light.performClick();
            }
            View picture = pictures[round];
            assertEquals(View.VISIBLE, picture.getVisibility());
            // The light ends centred on the picture. For example, left 100 and right 300 give 200
            // for lastTranslationX.
            assertEquals((picture.getLeft() + picture.getRight()) / 2, game.lastTranslationX);
            until(() -> choices.getVisibility() == View.VISIBLE);
            // A wrong choice keeps the choices on screen, and the right one hides them.
            game.findViewById(wrong[round]).performClick();
            assertEquals(View.VISIBLE, choices.getVisibility());
            game.findViewById(right[round]).performClick();
            assertEquals(View.GONE, choices.getVisibility());
        }
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        opened(game, TopicTrainActivity.class, queue, 3, 100, "Practice1");
    }

    @Test
    public void trainFillsItsCarsAndHandsTheQueueOn() {
        JSONArray queue = practiceQueue("practice1");
        TopicTrainActivity game = game(TopicTrainActivity.class, queue.subList(3, queue.size()), 70, "Practice1");
        ImageView left = game.findViewById(R.id.train_left_image);
        ImageView right = game.findViewById(R.id.train_right_image);
        LinearLayout cars = game.findViewById(R.id.progress_layout);
        until(left::hasOnClickListeners);
        // The wrong picture leaves the first car's load hidden; the right one shows it at once.
        right.performClick();
        View firstCar = ((RelativeLayout) cars.getChildAt(0)).getChildAt(1);
        assertTrue(firstCar.getVisibility() != View.VISIBLE);
        left.performClick();
        assertEquals(View.VISIBLE, firstCar.getVisibility());
        until(() -> heard("/practice1/audio/dog.mp3"));
        // After the dog audio, the second right tap shows the final image and the queue goes on
        // with 70.
        right.performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.final_image).getVisibility());
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        opened(game, TopicVideoActivity.class, queue, 4, 70, "Practice1");
    }

    @Test
    public void videoPlaysFromItsButtonThenShowsTheGradeAndRecordsTheLevel() {
        JSONArray queue = practiceQueue("practice2");
        TopicVideoActivity game = game(TopicVideoActivity.class, queue.subList(2, queue.size()), 0, "Practice2");
        VideoView video = game.findViewById(R.id.video_player);
        ShadowVideoView shadow = shadowOf(video);
        // The path comes from the entry's own video file, and nothing plays until btn_play is
        // tapped.
        assertTrue(shadow.getVideoPath().endsWith("files/video/song.mp4"));
        assertFalse(video.isPlaying());
        game.findViewById(R.id.btn_play).performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, game.findViewById(R.id.cover_layout).getVisibility());
        // Completion shows the grade 0 and adds Practice2&1, without opening a screen. The screen
        // closes once 5 s have passed.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, game.findViewById(R.id.result_layout).getVisibility());
        assertEquals("0", ((TextView) game.findViewById(R.id.topic_score)).getText().toString());
        assertEquals("Practice2&1,", records());
        assertNull(shadowOf(game).getNextStartedActivity());
        play(5000);
        assertTrue(game.isFinishing());
    }

    @Test
    public void endOfAQueueShowsTheGradeOrClosesInsteadOfOpeningAScreen() {
        JSONArray queue = practiceQueue("practice2");
        // A one-entry judge queue with scoreNum 70 ends by grading: 70, the base bar in one style
        // and the third bar in another, and the record Practice2&2.
        TopicJudgeActivity judge = game(TopicJudgeActivity.class, queue.subList(1, 2), 70, "Practice2");
        answerJudge(judge);
        until(() -> judge.findViewById(R.id.rl_result_layout).getVisibility() == View.VISIBLE);
        assertEquals("70", ((TextView) judge.findViewById(R.id.tv_score)).getText().toString());
        assertEquals(R.mipmap.btn_result_base_y, resId(judge.findViewById(R.id.iv_bar1)));
        assertEquals(R.mipmap.btn_result_three_h, resId(judge.findViewById(R.id.iv_bar3)));
        assertEquals("Practice2&2,", records());
        play(5000);
        assertTrue(judge.isFinishing());
        assertNull(shadowOf(judge).getNextStartedActivity());

        // Records persist across the screens of one test, so the train's entry is appended after
        // the judge's.
        JSONArray links = practiceQueue("practice1");
        TopicLinkActivity link = game(TopicLinkActivity.class, links.subList(1, 2), 100, "Practice1");
        RecyclerView grid = link.findViewById(R.id.rv_card);
        until(() -> grid.findViewHolderForAdapterPosition(3) != null);
        // Positions 0 with 3 and 1 with 2 are the two pairs. After the last pair, the link game
        // closes within 3 s without opening anything.
        for (int position : new int[]{0, 3, 1, 2}) card(grid, position).performClick();
        play(3000);
        assertTrue(link.isFinishing());
        assertNull(shadowOf(link).getNextStartedActivity());

        TopicTrainActivity train = game(TopicTrainActivity.class, links.subList(3, 4), 70, "Practice1");
        ImageView left = train.findViewById(R.id.train_left_image);
        until(left::hasOnClickListeners);
        left.performClick();
        until(() -> heard("/practice1/audio/dog.mp3"));
        train.findViewById(R.id.train_right_image).performClick();
        until(() -> train.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE);
        assertEquals("70", ((TextView) train.findViewById(R.id.topic_score)).getText().toString());
        assertEquals("Practice2&2,Practice1&2,", records());
        assertNull(shadowOf(train).getNextStartedActivity());
    }

    /** Plays a one-entry queue's video to its end on a fresh screen. */
    private void playVideo(List<Object> queue, String level) {
        // Uses scoreNum 80, which the record tests expect to be stored as &3.
        TopicVideoActivity video = game(TopicVideoActivity.class, queue, 80, level);
        video.findViewById(R.id.btn_play).performClick();
        shadowOf((VideoView) video.findViewById(R.id.video_player)).getOnCompletionListener().onCompletion(null);
    }

    private static void store(String records) {
        StudyApplication.getInstance().getSettings().saveLevelRecords(records);
    }

    @Test
    public void levelRecordsOfALevelSeenBeforeAreRewrittenAndOtherLevelsKeepTheirOwn() {
        JSONArray queue = practiceQueue("practice2");
        // With Practice2&1 already stored, a judge at 80 rewrites that entry in place as
        // Practice2&3 and keeps Lesson1&3 ahead of it.
        store("Lesson1&3,Practice2&1,");
        answerJudge(game(TopicJudgeActivity.class, queue.subList(1, 2), 80, "Practice2"));
        until(() -> records().contains("Practice2&3"));
        assertEquals("Lesson1&3,Practice2&3,", records());
        store("Lesson1&3,Practice2&1,");
        // The video screen rewrites the entry the same way.
        playVideo(queue.subList(2, 3), "Practice2");
        assertEquals("Lesson1&3,Practice2&3,", records());

        // A level whose name is part of a stored level's name gets an entry of its own.
        store("Practice20&1,");
        answerJudge(game(TopicJudgeActivity.class, queue.subList(1, 2), 70, "Practice2"));
        until(() -> records().contains("Practice2&"));
        // Practice2 is a prefix of Practice20, which must not count as a match, so a new entry is
        // appended and Practice20&1 is kept.
        assertEquals("Practice20&1,Practice2&2,", records());
        store("Practice20&1,");
        playVideo(queue.subList(2, 3), "Practice2");
        assertEquals("Practice20&1,Practice2&3,", records());
        // The same holds for Practice1 next to a stored Practice10: the train at 70 appends
        // Practice1&2.
        store("Practice10&1,");
        TopicTrainActivity train = game(TopicTrainActivity.class, practiceQueue("practice1").subList(3, 4), 70, "Practice1");
        ImageView left = train.findViewById(R.id.train_left_image);
        until(left::hasOnClickListeners);
        left.performClick();
        until(() -> heard("/practice1/audio/dog.mp3"));
        train.findViewById(R.id.train_right_image).performClick();
        until(() -> train.findViewById(R.id.result_layout).getVisibility() == View.VISIBLE);
        assertEquals("Practice10&1,Practice1&2,", records());
    }

    @Test
    public void linkGameOfThreeGroupsDealsFourCardsAGroup() {
        JSONObject link = practiceQueue("practice1").getJSONObject(1);
        JSONArray options = link.getJSONArray("gameOption");
        List<Object> four = new ArrayList<>(options);
        // Adding the four options twice more makes twelve, three groups of four.
        options.addAll(four);
        options.addAll(four);
        TopicLinkActivity game = game(TopicLinkActivity.class, new JSONArray().fluentAdd(link), 100, "Practice1");
        RecyclerView grid = game.findViewById(R.id.rv_card);
        until(() -> grid.findViewHolderForAdapterPosition(3) != null);
        for (int position : new int[]{0, 3, 1, 2}) card(grid, position).performClick();
        play(3500);
        // Once the first group is matched, the grid holds the next group's four cards, not all
        // twelve.
        assertEquals(4, grid.getAdapter().getItemCount());
    }

    @Test
    public void aVideoEntryWithoutGameTypeOpensTheVideoScreen() {
        JSONArray queue = practiceQueue("practice2");
        // Dropping the judge entry puts the video entry right after panda. Stripping its gameType
        // checks that an entry without one still leads to the video screen.
        queue.remove(1);
        queue.getJSONObject(1).remove("gameType");
        TopicPandaActivity panda = game(TopicPandaActivity.class, queue, null, "Practice2");
        panda.findViewById(R.id.nextButton).performClick();
        opened(panda, TopicVideoActivity.class, queue, 1, 0, "Practice2");

        // A gameType 3 entry with no options makes picture words hand on at once, with score 0.
        queue.set(0, new JSONObject().fluentPut("event", "GAME").fluentPut("gameType", 3).fluentPut("gameOption", new JSONArray()));
        TopicPictureWordsActivity words = game(TopicPictureWordsActivity.class, queue, null, "Practice2");
        until(() -> shadowOf(words).peekNextStartedActivity() != null);
        opened(words, TopicVideoActivity.class, queue, 1, 0, "Practice2");
    }

    @Test
    public void pictureWordsGivesEachOptionItsCategoryAndRetryGoesOnAfterAPauseAndEndsTheQueue() throws ReflectiveOperationException {
        ActivityController<TopicPictureWordsActivity> game = start(TopicPictureWordsActivity.class, practiceQueue("practice1").subList(0, 1), null, "Practice1");
        // Pausing for 2 s before any prompt must not lose the prompt; it plays after resume.
        game.pause();
        play(2000);
        game.resume();
        until(() -> heard("/practice1/audio/apple.mp3"));
        Field parameters = SpeechEvaluator.class.getDeclaredField("parameters");
        parameters.setAccessible(true);
        // evaluator is reachable here, but its parameters map is private to SpeechEvaluator.
        assertEquals("read_word", ((Map<?, ?>) parameters.get(game.get().evaluator)).get("category"));
        TextView score = game.get().findViewById(R.id.score_text);
        SpeechEvaluator.hear("apple");
        until(() -> "100".equals(score.getText().toString()));
        // A wrong reading after a 100 shows 0 for the retry. The next reading then goes on, and
        // with a one-entry queue the screen finishes without opening anything.
        SpeechEvaluator.hear("cat");
        until(() -> !"100".equals(score.getText().toString()));
        assertEquals("0", score.getText().toString());
        SpeechEvaluator.hear("dog");
        until(() -> game.get().isFinishing());
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void leavingAGameDuringItsDelaysOpensAndRunsNothingAfterwards() throws InterruptedException {
        ActivityController<TopicTrainActivity> train = start(TopicTrainActivity.class, practiceQueue("practice1").subList(3, 5), 70, "Practice1");
        leave(train, R.id.icon_back);
        // The real sleep lets timers on other threads run out. No audio from the left game's
        // delayed steps may play afterwards.
        Thread.sleep(7500);
        play(100);
        assertFalse(heard("/practice1/audio/apple.mp3"));

        JSONArray queue = practiceQueue("practice2");
        ActivityController<TopicJudgeActivity> judge = start(TopicJudgeActivity.class, queue.subList(1, 3), 70, "Practice2");
        answerJudge(judge.get());
        // The judge is left after its last answer but before its delayed hand-off, which must then
        // open nothing.
        leave(judge, R.id.iv_back);
        play(4000);
        assertNull(shadowOf(judge.get()).getNextStartedActivity());

        JSONArray flashlight = practiceQueue("practice1");
        // Removing one option leaves a single round. The right choice is tapped and the screen is
        // left before its hand-off, so nothing opens.
        flashlight.getJSONObject(2).getJSONArray("gameOption").remove(1);
        ActivityController<TopicFlashlightActivity> light = start(TopicFlashlightActivity.class, flashlight.subList(2, 5), 100, "Practice1");
        View layout = light.get().findViewById(R.id.layout);
        for (int tap = 0; tap < 3; tap++) {
            until(layout::hasOnClickListeners);
            layout.performClick();
        }
        until(() -> light.get().findViewById(R.id.optionContainer).getVisibility() == View.VISIBLE);
        light.get().findViewById(R.id.choiceTwoButton).performClick();
        leave(light, R.id.backImageView);
        play(3500);
        assertNull(shadowOf(light.get()).getNextStartedActivity());
    }
}
