/*
 * Shows a free-text number question and reports it as answered once its field holds any text. The
 * text watcher updates mIsNextPage and calls checkIfAnswered on each change, and getAnswers reads
 * the field directly when asked.
 */
package tech.velridex.sdk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class ViewsNumberQuestionFragment extends ViewsQuestionFragment {

    /**
     * False until the first text change, so the question starts unanswered.
     */
    private boolean mIsNextPage;

    protected static ViewsNumberQuestionFragment newInstance(RestVelridexSurvey.Question question) {
        Bundle args = new Bundle();
        ViewsNumberQuestionFragment fragment = new ViewsNumberQuestionFragment();
        fragment.setmQuestionId(question.getId());
        args.putString("QUESTION", RestVelridexRetrofitController.GSON.toJson(question));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText mQuestionView = (EditText)this.mQuestionView;
        // When the field is missing, no watcher is attached and mIsNextPage stays false.
        if (mQuestionView != null) {
            mQuestionView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mIsNextPage = false;
                    // Any non-empty text counts, since the content isn't checked here: "1" gives
                    // true and "" gives false.
                    if (s.length() > 0) {
                        mIsNextPage = true;
                    }
                    checkIfAnswered(mIsNextPage);
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tech_velridex_sdk_layout_question_number;
    }

    @Override
    public boolean isNextPage() {
        return mIsNextPage;
    }

    @Override
    public RestVelridexResult.Answer[] getAnswers() {
        // Reads the field fresh rather than relying on mIsNextPage; empty text gives null,
        // otherwise a one-element array with the text as typed.
        String answer = ((EditText)mQuestionView).getText().toString();
        if( TextUtils.isEmpty(answer) ) {
            return null;
        }
        return new RestVelridexResult.Answer[] {
                createAnswer(answer)
        };
    }

}
