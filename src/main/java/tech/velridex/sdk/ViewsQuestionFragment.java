package tech.velridex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonSyntaxException;

/**
 * Base page for one survey question. The question arrives as a JSON string under QUESTION in the
 * arguments. Subclasses supply the inner layout, the answers and whether the page may advance.
 */
abstract class ViewsQuestionFragment extends Fragment {
    private NextButtonListener mListener;
    private BackButtonListener mBackListener;

    private Button nextButton;
    private Button backButton;

    protected View mQuestionView;
    RestVelridexSurvey.Question mQuestion;

    /**
     * Set through setmQuestionId, and again in onCreate from the question in the arguments, so a
     * fragment the system recreates keeps it.
     */
    private Integer mQuestionId;

    static final String QUESTION = "QUESTION";

    public void setmQuestionId(Integer id){
        mQuestionId=id;
    }
    /**
     * Convenience Method to set the question answer. When implementing {@link #getAnswers()}, you
     * should always construct Answer objects using this method!
     *
     * @param answerText The answer choice to set
     * @return the Answer Object that you should return in {@link #getAnswers()}
     */
    protected RestVelridexResult.Answer createAnswer(String answerText) {
        // Answer and Question are inner classes of RestVelridexResult, so they need an enclosing
        // instance. That is why the result.new form is used.
        RestVelridexResult result = new RestVelridexResult();
        RestVelridexResult.Answer answer = result.new Answer();
        RestVelridexResult.Question question = result.new Question();
        question.setId(mQuestionId);
        answer.setQuestion(question);
        // The name comes from mQuestion, which is parsed in onCreate. createAnswer must therefore
        // not be called before onCreate.
        answer.getQuestion().setName(mQuestion.getName());
        answer.setAnswer(answerText);
        return answer;
    }

    /**
     * Returns an array with user's input answers
     *
     * @return Question Answer, or null if no answer
     * @see #createAnswer(String).
     */
    public abstract RestVelridexResult.Answer[] getAnswers();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets the given Question from Arguments
        if (getArguments() != null && getArguments().containsKey(QUESTION)) {
            String questionJson = getArguments().getString(QUESTION, "");
            try {
                mQuestion = RestVelridexRetrofitController.GSON.fromJson(questionJson, RestVelridexSurvey.Question.class);
                mQuestionId = mQuestion.getId();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                L.e("ContentValues", "JsonSyntaxException for String: " + questionJson);
                // A malformed JSON string is treated like missing arguments. The fragment cannot
                // be created without a question.
                throw new IllegalArgumentException("No Arguments found inside Question Fragment. Did you forget to add Question JSON String Bundle to this Fragment?");
            }
        } else {
            throw new IllegalArgumentException("No Arguments found inside Question Fragment. Did you forget to add Question JSON String Bundle to this Fragment?");
        }
    }

    public abstract int getLayoutResource();

    public abstract boolean isNextPage();

    /**
     * nextButton is assigned in onCreateView, so this must only run once the view exists.
     * Subclasses call it from onViewCreated or later.
     */
    public void checkIfAnswered(boolean answered) {
        if (answered) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    /**
     * commit writes synchronously, so the key is gone from preferences before this returns.
     */
    private void clearList(String KEY_NAME) {
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        edit.remove(KEY_NAME);
        edit.commit();
    }

    public void enableBackButton(boolean bool) {
        backButton.setEnabled(bool);
    }

    // Sets the text of the next button from a string resource
    public void setSubmitButton(int stringResourceId) {
        nextButton.setText(stringResourceId);
    }
    private void onButtonPressed() {
        if (mListener != null) {
            mListener.onNextButtonClicked();
        }
    }
    private void onBackButtonPressed() {
        if (mBackListener != null) {
            mBackListener.onBackButtonClicked();
        }
    }
    @Override

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement both listener interfaces. Otherwise attaching fails
        // with a RuntimeException.
        if (context instanceof NextButtonListener) {
            mListener = (NextButtonListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement NextButtonListener");
        }
        if (context instanceof BackButtonListener) {
            mBackListener = (BackButtonListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BackButtonListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.tech_velridex_sdk_fragment_question, container, false);

        TextView title = view.findViewById(R.id.title_text_view);
        nextButton = view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);

        // Disable button response as default. Answer must be provided in order to continue to the next question
        nextButton.setEnabled(false);

        ViewStub stub = view.findViewById(R.id.question_view_stub);
        // mQuestion is non-null here because onCreate either parsed it or threw.
        title.setText(mQuestion.getName());
        // The layout must be set before inflate. The inflated view replaces the stub and becomes
        // the subclass root that subclasses cast.
        stub.setLayoutResource(getLayoutResource());
        mQuestionView = stub.inflate();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPressed();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackButtonPressed();
                // Going back enables this page's next button unconditionally. When the page is
                // shown again, the button stays enabled until checkIfAnswered is called.
                nextButton.setEnabled(true);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Listeners are dropped on detach, so the detached activity is not held. Clicks after this
        // reach the null checks and do nothing.
        mListener = null;
        mBackListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface NextButtonListener {
        void onNextButtonClicked();
    }
    public interface BackButtonListener {
        void onBackButtonClicked();
    }

}
