/*
 * A free-text question answered in an EditText. The base fragment inflates the layout into
 * mQuestionView, which this class treats as the EditText itself. A text watcher enables next only
 * while the text is not empty. getAnswers returns null for empty text and otherwise a single
 * answer with the text as entered.
 */
package tech.velridex.sdk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Standard Question View, uses {@link EditText} widget.
 */
public class ViewsStandardQuestionFragment extends ViewsQuestionFragment {

    private boolean mIsNextPage;

    protected static ViewsStandardQuestionFragment newInstance(RestVelridexSurvey.Question question) {
        Bundle args = new Bundle();
        ViewsStandardQuestionFragment fragment = new ViewsStandardQuestionFragment();
        fragment.setmQuestionId(question.getId());
        args.putString(QUESTION, RestVelridexRetrofitController.GSON.toJson(question));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root of the inflated layout must be an EditText, or this cast throws.
        EditText editText = (EditText) mQuestionView;

        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // For example, typing "a" gives length 1 and enables next. Deleting back to ""
                    // disables it again.
                    mIsNextPage = false;
                    if (s.length() > 0) {
                        mIsNextPage = true;
                    }
                    checkIfAnswered(mIsNextPage);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tech_velridex_sdk_layout_question_standard;
    }

    @Override
    public boolean isNextPage() {
        return mIsNextPage;
    }

    @Override
    public RestVelridexResult.Answer[] getAnswers() {
        EditText editText = (EditText) mQuestionView;
        String answer = editText.getText().toString();

        // Whitespace such as " " is not empty for TextUtils.isEmpty, so it is returned as an
        // answer.
        if (TextUtils.isEmpty(answer)) {
            return null;
        }

        return new RestVelridexResult.Answer[]{
                createAnswer(answer),
        };
    }
}
