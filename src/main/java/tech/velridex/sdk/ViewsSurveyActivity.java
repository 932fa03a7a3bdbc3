/*
 * Runs a paged survey. It reads a survey id, closing text and call-to-action extras from the
 * launching intent, stops if the id is missing or the survey was already posted, fetches the
 * survey over REST, and builds one pager page per question plus a closing page. Swiping is off, so
 * pages move only through the fragments' next and back callbacks. A page-change listener saves the
 * answers of each page as it is left. On reaching the closing page it flattens them in question
 * order and posts one result. On success it records the survey as posted, caches the result JSON
 * and cancels the survey's notification.
 */
package tech.velridex.sdk;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class ViewsSurveyActivity extends AppCompatActivity implements
    ViewsQuestionFragment.NextButtonListener,
    ViewsQuestionFragment.BackButtonListener {

  private static final String TAG = "ViewsSurveyActivity";

  protected static final String SURVEY_ID = "SurveyId";
  protected static final String SURVEY_CLOSING_MESSAGE = "closingMessage";

  private CustomCirclePageIndicator mCirclePageIndicator;
  private QuestionPagerAdapter mQuestionPagerAdapter;
  private CustomViewPager mViewPager;
  private ProgressDialog mProgressDialog;
  private ViewsQuestionFragment questionFragment;

  private Date mStartDate;
  private int mSurveyId;

  /**
   * Answers keyed by page position. It is created in populateUi, so it stays null until the survey
   * has loaded. A page gets an entry only if it returned at least one answer, and revisiting a
   * page overwrites its earlier entry.
   */
  private SparseArray<List<RestVelridexResult.Answer>> mAnswerList;
  /**
   * Flat answer list sent with the result; it is filled only once the closing page is reached.
   */
  private final List<RestVelridexResult.Answer> resultAnswerList = new ArrayList<>();
  private String closingMessage;
  private String ctaLabel;
  private String ctaLink;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tech_velridex_sdk_activity_survey);

    // Read in data from Bundle
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // The -1 default makes a missing id fail the check below.
    final int surveyId = extras.getInt(SURVEY_ID, -1);
    closingMessage = intent.getStringExtra(SURVEY_CLOSING_MESSAGE);
    ctaLabel = intent.getStringExtra("CTA_DEEP_LABEL");
    ctaLink = intent.getStringExtra("CTA_DEEP_LINK");

    // Final Validation
    if (surveyId < 0) {
      L.e(TAG, "No Survey ID Found. Closing Activity");
      finish();
      return;
    }

    VelridexSettings settings = VelridexSettings.getInstance(getApplicationContext());

    // A survey whose result was already recorded in settings is never shown twice.
    if (settings.isSurveyPosted(getApplicationContext(), surveyId)) {
      L.e(TAG, "User has already posted a result for this Survey!:  " + surveyId);
      finish();
      return;
    }

    // Sent as the result's start time. It is taken before the fetch, so loading time counts toward
    // the survey.
    mStartDate = new Date();

    // Make REST request
    VelridexSdk.getSurveyById(surveyId, mRestSurveyCallback);
    // The dialog cannot be cancelled, so it blocks the screen until one of the survey callbacks
    // hides it.
    showProgress(true);

    mViewPager = (CustomViewPager) findViewById(R.id.view_pager);
    mCirclePageIndicator = (CustomCirclePageIndicator) findViewById(R.id.indicator);
    // With swiping off, every page change goes through onNextButtonClicked or onBackButtonClicked.
    mViewPager.setSwipeable(false);
  }

  /**
   * Creates the dialog once and reuses it. Showing checks isShowing, so repeated calls do not
   * stack windows.
   */
  private void showProgress(boolean show) {
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(this);
      mProgressDialog
          .setMessage(getString(R.string.tech_velridex_sdk_survey_progress_message));
      mProgressDialog.setCancelable(false);
      mProgressDialog.setIndeterminate(true);
    }

    if (show) {
      if (!mProgressDialog.isShowing()) {
        mProgressDialog.show();
      }
    } else {
      mProgressDialog.dismiss();
    }
  }

  private RestSurveyCallback mRestSurveyCallback = new RestSurveyCallback() {
    @Override
    public void onSuccess(RestVelridexSurvey mVelridexSurvey) {
      // A survey that arrives after the activity is gone is not shown.
      if (isDestroyed()) return;
      populateUi(mVelridexSurvey);
      showProgress(false);
    }

    @Override
    public void onFailure(Call<RestVelridexSurvey> call, Throwable t) {
      // On failure the user gets a toast and the activity closes rather than leaving an empty
      // pager.
      showProgress(false);
      // signal error...
      Toast.makeText(getApplicationContext(), getString(R.string.tech_velridex_sdk_something_went_wrong),
          Toast.LENGTH_LONG).show();
      if (t != null) {
        L.e(TAG, t.getLocalizedMessage());
      } else {
        L.e(TAG, "onFailure: Throwable is null.");
      }

      finish();
    }
  };

  private void populateUi(RestVelridexSurvey mVelridexSurvey) {
    int questionCount = mVelridexSurvey.getQuestions().size();
    // Sized to the question count, since at most one entry is stored per question page.
    mAnswerList = new SparseArray<>(questionCount);
    // The id comes from the server response and is used by the closing page and by the result
    // callbacks.
    mSurveyId = mVelridexSurvey.getId();

    mQuestionPagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(),
        mVelridexSurvey.getQuestions());

    String title = mVelridexSurvey.getName();
    if (TextUtils.isEmpty(title)) {
      title = "No Title";
    }

    TextView mTitleTextView = (TextView) findViewById(R.id.title_text_view);
    mTitleTextView.setText(title);

    mViewPager.setAdapter(mQuestionPagerAdapter);
    mCirclePageIndicator.setViewPager(mViewPager);

    // The listener keeps the survey so the posted result can refer to it.
    mCirclePageIndicator.setOnPageChangeListener(new SurveyOnPageChangeListener(mVelridexSurvey));
  }

  @Override public void onNextButtonClicked() {
    int curr = mViewPager.getCurrentItem();
    // ViewPager clamps out-of-range indices, so Next on the last page stays there.
    mViewPager.setCurrentItem(++curr);
  }

  @Override public void onBackButtonClicked() {
    int curr = mViewPager.getCurrentItem();
    mViewPager.setCurrentItem(--curr);
  }

  /**
   * Pages 0 to size-1 are questions, and position size is the closing page.
   */
  private class QuestionPagerAdapter extends ViewsSmartFragmentStatePagerAdapter {

    private List<RestVelridexSurvey.Question> mQuestionList;

    QuestionPagerAdapter(FragmentManager fm,
        List<RestVelridexSurvey.Question> mQuestionList) {
      super(fm);
      this.mQuestionList = mQuestionList;
      L.d(TAG, "Question Adapter initialized w/ count = '" + mQuestionList.size() + "'");
    }

    @Override
    public Fragment getItem(int position) {

      // For example, with 3 questions getCount is 4: positions 0 to 2 are questions and position 3
      // is the closing page.
      if (position == mQuestionList.size()) {
        Fragment finalFragment = ViewsEndSurveyFragment.newInstance();

        //Sending Survey Id, the Closing Message and the call to action to the Final Page
        Bundle bundle = new Bundle();
        // The closing page gets the intent's closing message and call-to-action, plus the id from
        // the server.
        bundle.putString(SURVEY_CLOSING_MESSAGE, closingMessage);
        bundle.putInt(SURVEY_ID, mSurveyId);
        bundle.putString("CTA_DEEP_LABEL", ctaLabel);
        bundle.putString("CTA_DEEP_LINK", ctaLink);

        finalFragment.setArguments(bundle);

        return finalFragment;
      }

      RestVelridexSurvey.Question mVelridexQuestion = mQuestionList.get(position);

      ViewsQuestionFragment question = null;

      final RestVelridexSurvey.QuestionType type = mVelridexQuestion.getType();
      L.d(TAG, "Question #" + (position + 1) + " w/ type = " + type.name());

      switch (type) {
        case STANDARD:
          question = ViewsStandardQuestionFragment.newInstance(mVelridexQuestion);
          break;
        case BOOLEAN:
          question = ViewsBooleanQuestionFragment.newInstance(mVelridexQuestion);
          break;
        case RATING:
          question = ViewsRatingQuestionFragment.newInstance(mVelridexQuestion);
          break;
        case SLIDER:
          question = ViewsSliderQuestionFragment.newInstance(mVelridexQuestion);
          break;
        case SINGLE:
          question = ViewsSingleQuestionFragment.newInstance(mVelridexQuestion);
          break;
        case MULTIPLE:
          question = ViewsMultipleQuestionFragment.newInstance(mVelridexQuestion);
          break;
        case NUMBER:
          question = ViewsNumberQuestionFragment.newInstance(mVelridexQuestion);
          break;
        default:
          break;
      }

      return question;
    }

    @Override public int getCount() {
      // The +1 is the closing page.
      return mQuestionList.size() + 1;
    }
  }

  private class SurveyOnPageChangeListener
      extends ViewPager.SimpleOnPageChangeListener {
    private RestVelridexSurvey mVelridexSurvey;
    /**
     * Page being left. It starts at 0 and is advanced in onPageSelected only after that page's
     * answers are saved.
     */
    private int mPreviousPosition = 0;

    SurveyOnPageChangeListener(RestVelridexSurvey mVelridexSurvey) {
      this.mVelridexSurvey = mVelridexSurvey;
    }

    @Override public void onPageScrolled(int position, float positionOffset,
        int positionOffsetPixels) {

      // The last page is the closing page, which has no question
      final int lastPosition = mQuestionPagerAdapter.getCount() - 1;

      // Once the closing page has been reached the listener does nothing more, so the result is
      // posted at most once from here.
      if (mPreviousPosition == lastPosition) {
        return;
      }

      // Sets the button label on the page being left: Submit on the last question and Next
      // otherwise. For example, with 3 questions lastPosition is 3, so the page at position 2 gets
      // Submit.
      questionFragment = ((ViewsQuestionFragment)
          mQuestionPagerAdapter.getRegisteredFragment(mPreviousPosition));

      if (questionFragment != null) {

        if (mPreviousPosition == lastPosition - 1) {
          questionFragment.setSubmitButton(R.string.tech_velridex_sdk_submit);
        } else {
          questionFragment.setSubmitButton(R.string.tech_velridex_sdk_next);
        }

        int curr = mViewPager.getCurrentItem();

        // Back is disabled only while the pager is on the first page.
        if (curr == 0) {
          questionFragment.enableBackButton(false);
        } else {
          questionFragment.enableBackButton(true);
        }
      }
    }

    @Override
    public void onPageSelected(int position) {
      super.onPageSelected(position);

      final int lastPosition = mQuestionPagerAdapter.getCount() - 1;
      if (mPreviousPosition == lastPosition) {
        return;
      }

      questionFragment =
          ((ViewsQuestionFragment) mQuestionPagerAdapter.getRegisteredFragment(mPreviousPosition));
      // Reads the answers from the fragment of the page being left, not the newly selected one.
      RestVelridexResult.Answer[] answers = questionFragment.getAnswers();

      if (answers != null && answers.length > 0) {
        // Stored by position, so going back and forward replaces answers rather than duplicating
        // them.
        mAnswerList.put(mPreviousPosition, Arrays.asList(answers));
      }
      // Updated after saving so that the next change reads the page just entered.
      mPreviousPosition = position;

      if (position == lastPosition) {
        // Assessment has been completed.
        for (int i = 0; i < mAnswerList.size(); i++) {
          List<RestVelridexResult.Answer> resultAnswers = mAnswerList.valueAt(i);
          if (resultAnswers != null && resultAnswers.size() > 0) {
            resultAnswerList.addAll(resultAnswers);
          }
        }

        // The end time is taken now, when the closing page is selected.
        final RestVelridexResult result =
            new RestVelridexResult(mStartDate, new Date(), resultAnswerList, mVelridexSurvey);

        L.d(TAG, "Sending result response for suvey " + RestVelridexRetrofitController.GSON.toJson(result));
        VelridexSdk.postResultSurvey(result, new RestResultCallback() {
          @Override
          public void onSuccess(RestVelridexResult mVelridexResult) {
            L.d(TAG, "Successfully posted the Result");
            L.d(TAG, "onSuccess: Removing Survey Id With Location for '" + mSurveyId + "'");
            VelridexSettings.getInstance(getApplicationContext()).removeSurveyIdWithLocation(getApplicationContext(), mSurveyId);

            L.d(TAG, "onSuccess: Add Survey Id to Posted Results for '" + mSurveyId + "'");

            // Marks the survey as posted, which is the check onCreate uses to refuse reopening it.
            final boolean saved = VelridexSettings
                .getInstance(getApplicationContext()).savePostedResultSurvey(getApplicationContext(),
                    mSurveyId);

            if (!saved) {
              L.e(
                      TAG,
                  "onSuccess: Problem while Saving Posted Results for '" + mSurveyId + "'!");
            }

            // The server's result id is set before caching, so the cached JSON carries it.
            result.setResultId(mVelridexResult.getId());
            String resultJson = RestVelridexRetrofitController.GSON.toJson(result);
            VelridexSettings.getInstance(getApplicationContext())
                .cacheSurveyResultJson(getApplicationContext(), mSurveyId, resultJson);

            // Cancel notification
            NotificationManager manager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is the survey id.
            manager.cancel(mSurveyId);
          }

          @Override
          public void onFailure(Call<RestVelridexResult> call, Throwable t) {
            // Only logs. Nothing is cached and the survey is not recorded as posted.
            L.e(TAG, "Failure, Try again later.");
          }
        });
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismisses the dialog so it does not outlive its activity's window.
    if (mProgressDialog != null) mProgressDialog.dismiss();
  }
}
