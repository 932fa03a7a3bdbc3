/*
 * Shows a yes/no survey question as two radio buttons and reports the choice as the server strings
 * "true" or "false". The answer is kept in the default SharedPreferences under the question id:
 * getAnswers writes it, and onCreate reads it and then deletes it. As a result, a fragment rebuilt
 * for the same question shows the earlier choice once. Choosing or restoring an answer marks the
 * page ready through checkIfAnswered.
 */
package tech.velridex.sdk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;


public class ViewsBooleanQuestionFragment extends ViewsQuestionFragment {
    private RadioGroup mRadioGroup;
    private String mAnswer;
    private boolean mIsNextPage;
    /**
     * These values are sent to the server and stored in preferences; restoring compares only
     * against POSITIVE_SERVER_RESPONSE, so any other stored value shows as No.
     */
    private final String POSITIVE_SERVER_RESPONSE = "true";
    private final String NEGATIVE_SERVER_RESPONSE = "false";
    /**
     * This fragment's question id, taken from its question in onCreate. It is the preference key
     * for the saved answer.
     */
    private String questionId = "";

    /**
     * Serializes the question to JSON under the QUESTION argument so it survives fragment
     * recreation.
     */
    protected static ViewsBooleanQuestionFragment newInstance(RestVelridexSurvey.Question question) {

        Bundle args = new Bundle();
        ViewsBooleanQuestionFragment fragment = new ViewsBooleanQuestionFragment();
        fragment.setmQuestionId(question.getId());
        args.putString("QUESTION", RestVelridexRetrofitController.GSON.toJson(question));
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again from the arguments, so a fragment the system recreates keeps its key.
        questionId = String.valueOf(mQuestion.getId());

        // Runs only when no answer is held yet; the stored value is removed right after reading,
        // using commit so the removal is written before continuing.
        if(mAnswer == null || mAnswer.isEmpty()) {
            mAnswer = getData(questionId);
            clearData(questionId);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get views
        mRadioGroup = (RadioGroup) view.findViewById(R.id.question_view);

        // The change listener is attached only below, so these setChecked calls do not trigger it.
        if(mAnswer != null && !mAnswer.isEmpty()) {
            RadioButton positiveRadioButton = (RadioButton) mRadioGroup.findViewById(R.id.rdButtonYes);
            RadioButton negativeRadioButton = (RadioButton) mRadioGroup.findViewById(R.id.rdButtonNo);
            mIsNextPage = true;
            checkIfAnswered(true);

            if(mAnswer.equals(POSITIVE_SERVER_RESPONSE)) {
                positiveRadioButton.setChecked(true);
            } else {
                negativeRadioButton.setChecked(true);
            }
        }

        // get mRadioGroup answer
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String answer = ((TextView) group.findViewById(checkedId)).getText().toString().trim();
                // Matched on the visible button text against the localized yes string, so any
                // other button maps to false. Both results are non-empty, so mIsNextPage ends up
                // true on every change.
                mAnswer = answer.equals(getString(R.string.tech_velridex_sdk_yes)) ? POSITIVE_SERVER_RESPONSE : NEGATIVE_SERVER_RESPONSE;
                mIsNextPage = false;
                if(!mAnswer.isEmpty()) {
                    mIsNextPage = true;
                }
                checkIfAnswered(mIsNextPage);
            }
        });

    }

    /**
     * apply writes asynchronously; the value is read back in the next onCreate for the same
     * question id.
     */
    private void saveData(String questionId, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        System.out.println("SET id: " + questionId + "/  SET value: " + value);
        editor.putString(questionId, value);
        editor.apply();
    }

    private void clearData(String questionId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.remove(questionId);
        editor.commit();
    }

    private String getData(String questionId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String oldAnsw = prefs.getString(questionId, null);
        System.out.println("SET id: " + questionId + "/  SET value: " + oldAnsw);
        return  oldAnsw;
    }



    @Override
    public RestVelridexResult.Answer[] getAnswers() {
        // Null means unanswered. Each call that has an answer also persists it; for example,
        // question id 42 answered yes stores key 42 with value true.
        if (TextUtils.isEmpty(mAnswer)) {
            return null;
        } else {
            saveData(questionId, mAnswer);

            return new RestVelridexResult.Answer[]{
                    createAnswer(mAnswer),
            };
        }
    }

    @Override
    public boolean isNextPage() {
        return mIsNextPage;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tech_velridex_sdk_layout_question_boolean;
    }
}
