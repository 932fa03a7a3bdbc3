/*
 * Runs the survey screen for survey 201 against the backend that VelridexTestCase starts. One test
 * answers its seven question pages in turn and checks the result the backend receives. One adds
 * question fragments by hand and checks what they store and rebuild from their arguments. One
 * closes the screen while it loads, and one checks that a posted survey finishes at once while its
 * cached result is listed. The helpers page, next and findQuestion read the pager's current page,
 * so a test sets survey and pager and waits for a first page before calling them.
 */
package tech.velridex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

public class SurveyTest extends VelridexTestCase {

    private ViewsSurveyActivity survey;
    private CustomViewPager pager;

    private View page() {
        // The adapter returns the fragment it registered for the current position; the waits poll
        // this helper before any control of a new page is read.
        ViewsSmartFragmentStatePagerAdapter adapter = (ViewsSmartFragmentStatePagerAdapter) pager.getAdapter();
        return adapter.getRegisteredFragment(pager.getCurrentItem()).getView();
    }

    private void next() {
        View button = page().findViewById(R.id.next_button);
        // The enabled check makes a test fail on the page whose answer did not enable next, naming
        // that page, rather than on a later one.
        assertTrue("next enabled on page " + pager.getCurrentItem(), button.isEnabled());
        button.performClick();
        waitFor("the next page", () -> page() != null);
    }

    private Intent surveyIntent() {
        return new Intent(app, ViewsSurveyActivity.class).putExtra("SurveyId", 201)
                .putExtra("closingMessage", "Thank you for your answers!");
    }

    @Test
    public void surveyPagesThroughItsQuestionsAndPostsTheResult() {
        startApp();
        survey = Robolectric.buildActivity(ViewsSurveyActivity.class, surveyIntent()).setup().get();
        pager = survey.findViewById(R.id.view_pager);
        // Both the adapter and a first page view are awaited, as the title, page count and
        // controls are read right after.
        waitFor("the survey", () -> pager.getAdapter() != null && page() != null);
        assertEquals("Your visit", ((TextView) survey.findViewById(R.id.title_text_view)).getText().toString());
        // Eight positions: seven question pages, answered below at 0 to 6, and the closing page at
        // 7.
        assertEquals(8, pager.getAdapter().getCount());

        // Each answer below maps onto one entry of the expected list at the end: "The view", true,
        // rating 4 as 4.0, the slider's 1, item 1 as Bus, items 0 and 2 as Exhibition,Shop, and 3.
        findQuestion(EditText.class).setText("The view");
        next();
        page().findViewById(R.id.rdButtonYes).performClick();
        next();
        ((RatingBar) page().findViewById(R.id.rating_bar)).setRating(4);
        next();
        next();                                     // slider keeps its first value
        ListView single = findQuestion(ListView.class);
        single.performItemClick(single, 1, 1);
        next();
        ListView multiple = findQuestion(ListView.class);
        multiple.performItemClick(multiple, 0, 0);
        multiple.performItemClick(multiple, 2, 2);
        next();
        // Six next clicks from position 0 leave the indicator at 6, the last question page.
        assertEquals(6, ((com.viewpagerindicator.CirclePageIndicator) survey.findViewById(R.id.indicator)).getCurrentPage());
        findQuestion(EditText.class).setText("3");
        next();

        assertEquals("Thank you for your answers!", ((TextView) page().findViewById(R.id.txtClosingMessage)).getText().toString());
        // Waits for the SDK to record survey 201 as posted before reading what the backend
        // received.
        waitFor("the result posted", () -> VelridexSettings.getInstance(app).isSurveyPosted(app, 201));
        JsonObject result = backend.results().get(0).getAsJsonObject();
        assertEquals(201, result.get("surveyId").getAsInt());
        // The multiple-choice answer is one string with names joined by a comma and no space; the
        // outer ", " comes from List.toString in answersOf.
        assertEquals("[The view, true, 4.0, 1, Bus, Exhibition,Shop, 3]", answersOf(result));
    }

    private <T extends View> T findQuestion(Class<T> type) {
        // Breadth-first over the current page's view tree, so the first match in level order wins;
        // with none on the page it fails naming that page.
        View view = page();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(view);
        while (!views.isEmpty()) {
            View next = views.poll();
            if (type.isInstance(next)) return type.cast(next);
            if (next instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) next).getChildCount(); i++) views.add(((android.view.ViewGroup) next).getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on page " + pager.getCurrentItem());
    }

    private static String answersOf(JsonObject result) {
        java.util.List<String> answers = new java.util.ArrayList<>();
        result.getAsJsonArray("answers").forEach(a -> answers.add(a.getAsJsonObject().get("answer").getAsString()));
        return answers.toString();
    }

    @Test
    public void questionPagesSaveAndAnswerUnderTheirOwnQuestionAlsoWhenRecreated() {
        startApp();
        survey = Robolectric.buildActivity(ViewsSurveyActivity.class, surveyIntent()).setup().get();
        pager = survey.findViewById(R.id.view_pager);
        waitFor("the survey", () -> pager.getAdapter() != null && page() != null);
        // Instances for 12 and 14 are created right after 11 and 13 but never added, so the checks
        // below hold only if each added fragment keeps the question it was made with rather than
        // the one created last.
        ViewsBooleanQuestionFragment answered = ViewsBooleanQuestionFragment.newInstance(question(11, "BOOLEAN"));
        ViewsBooleanQuestionFragment.newInstance(question(12, "BOOLEAN"));
        ViewsMultipleQuestionFragment chosen = ViewsMultipleQuestionFragment.newInstance(question(13, "MULTIPLE"));
        ViewsMultipleQuestionFragment.newInstance(question(14, "MULTIPLE"));
        add(answered);
        add(chosen);
        answered.getView().findViewById(R.id.rdButtonYes).performClick();
        ListView choices = (ListView) chosen.mQuestionView;
        // Position 1 is Bus, the second of the two choices that question() gives every question.
        choices.performItemClick(choices, 1, 1);

        assertTrue(questionOf(answered).contains("\"id\":11"));
        chosen.getAnswers();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Answers are stored under the question id as key: the Yes button as true, the choice by
        // its name.
        assertEquals("true", prefs.getString("11", null));
        assertTrue(prefs.getString("13", "").contains("Bus"));

        // as the system recreates them: from their arguments alone
        ViewsBooleanQuestionFragment recreated = new ViewsBooleanQuestionFragment();
        // Only the first instance's arguments are passed, so the checked Yes and question id 11
        // must come back from them and from what the first instance stored.
        recreated.setArguments(answered.getArguments());
        add(recreated);
        assertTrue(((RadioButton) recreated.getView().findViewById(R.id.rdButtonYes)).isChecked());
        assertTrue(questionOf(recreated).contains("\"id\":11"));
    }

    private static String questionOf(ViewsQuestionFragment page) {
        // Serialises the first element of getAnswers with the SDK's shared Gson, so question 11
        // shows up as "id":11 in the JSON.
        return RestVelridexRetrofitController.GSON.toJson(page.getAnswers()[0]);
    }

    private static RestVelridexSurvey.Question question(int id, String type) {
        // For example question(13, "MULTIPLE") gives a question named Q13 with choices Walk at 0
        // and Bus at 1.
        return RestVelridexRetrofitController.GSON.fromJson("{\"id\":" + id + ",\"name\":\"Q" + id + "\",\"type\":\"" + type
                + "\",\"choices\":[{\"name\":\"Walk\"},{\"name\":\"Bus\"}]}", RestVelridexSurvey.Question.class);
    }

    private void add(ViewsQuestionFragment fragment) {
        // commitNow runs the transaction before returning, so the fragment's view exists on the
        // next line; android.R.id.content is the activity's content root.
        survey.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Test
    public void aSurveyClosedWhileLoadingLeavesNothingOpen() {
        startApp();
        Dialog progress;
        synchronized (backend) {                    // the backend holds the survey back meanwhile
            ActivityController<ViewsSurveyActivity> loading = Robolectric.buildActivity(ViewsSurveyActivity.class, surveyIntent()).setup();
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            loading.pause().stop().destroy();
        }
        assertFalse(progress.isShowing());
        // Once the lock is released the backend answers; idling a further second lets that late
        // response reach the destroyed activity, and the test fails if handling it throws.
        waitFor("the survey response", () -> backend.requests().contains("GET /api/survey/201 200"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aPostedSurveyIsNotShownAgainAndItsResultIsListed() {
        startApp();
        VelridexSettings settings = VelridexSettings.getInstance(app);
        settings.savePostedResultSurvey(app, 201);
        settings.cacheSurveyResultJson(app, 201, "{\"resultId\":5,\"answers\":[{\"question\":{\"id\":2,\"name\":\"Will you come back?\"},\"answer\":\"true\"}]}");

        assertTrue(Robolectric.buildActivity(ViewsSurveyActivity.class, surveyIntent()).setup().get().isFinishing());

        ViewsSurveyResultActivity results = Robolectric.buildActivity(ViewsSurveyResultActivity.class, surveyIntent()).setup().get();
        ListAdapter list = results.getListAdapter();
        assertEquals(1, list.getCount());
        // Each list item is a map holding the question name under name and the answer under
        // purpose.
        assertEquals("Will you come back?", ((Map<?, ?>) list.getItem(0)).get("name"));
        assertEquals("true", ((Map<?, ?>) list.getItem(0)).get("purpose"));
    }
}
