/*
 * A rating question whose answer is the current value of a RatingBar. The base fragment inflates
 * this class's layout into mQuestionView. Once the view exists, the page counts as answered and
 * the next button is enabled. getAnswers turns the bar's float rating into a single answer string.
 */
package tech.velridex.sdk;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

/**
 * Rating Question View, uses {@link RatingBar} widget.
 */
public class ViewsRatingQuestionFragment extends ViewsQuestionFragment {

    /**
     * Stays false until onViewCreated runs, then is set to true and never changes.
     */
    private boolean mIsNextPage;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsNextPage = true;
        // Overrides the base fragment's default of a disabled next button, so the user can go on
        // without touching the bar.
        checkIfAnswered(true);
    }



    /**
     * The question is stored as JSON under QUESTION, and the base onCreate parses it back into
     * mQuestion and mQuestionId.
     */
    protected static ViewsRatingQuestionFragment newInstance(RestVelridexSurvey.Question question) {
        Bundle args = new Bundle();
        ViewsRatingQuestionFragment fragment = new ViewsRatingQuestionFragment();
        fragment.setmQuestionId(question.getId());
        args.putString(QUESTION, RestVelridexRetrofitController.GSON.toJson(question));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tech_velridex_sdk_layout_question_rating;
    }

    @Override
    public boolean isNextPage() {
        return mIsNextPage;
    }

    @Override
    public RestVelridexResult.Answer[] getAnswers() {

        RatingBar ratingBar = mQuestionView.findViewById(R.id.rating_bar);
        // String.valueOf on a float keeps the decimal, so four stars becomes "4.0".
        float answer = ratingBar.getRating();

        return new RestVelridexResult.Answer[]{
                createAnswer(String.valueOf(answer))
        };
    }
}
