/*
 * Shows a cached survey result as a two-line list. It reads the survey id from the intent and
 * loads the result JSON that the survey activity cached after a successful post. That JSON is
 * parsed with Gson, and each answer becomes one row of question name and answer text.
 */
package tech.velridex.sdk;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewsSurveyResultActivity extends ListActivity {

  /**
   * Taken from the runtime class, so a subclass logs under its own name.
   */
  final String TAG = getClass().getSimpleName();
  private int mSurveyId;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tech_velridex_sdk_activity_survey_result);

    final Intent intent = getIntent();
    final int surveyId = intent.getIntExtra(ViewsSurveyActivity.SURVEY_ID, -1);

    // Stored before validation because getSurveyResultFromSettings reads this field, not the
    // parameter.
    mSurveyId = surveyId;

    // Final Validation
    if (surveyId < 0) {
      L.e(TAG, "No Survey ID Found. Closing Activity");
      finish();
      return;
    }

    ArrayList<Map<String, String>> data = buildData(surveyId);
    // These keys must match the ones putData writes: "name" fills text1 and "purpose" fills text2.
    String[] from = { "name", "purpose" };
    int[] to = { android.R.id.text1, android.R.id.text2 };

    SimpleAdapter adapter = new SimpleAdapter(this, data,
        android.R.layout.simple_list_item_2, from, to);

    setListAdapter(adapter);
  }

  private ArrayList<Map<String, String>> buildData(int surveyId) {
    RestVelridexResult restResult = getSurveyResultFromSettings();
    final List<RestVelridexResult.Answer> answerList = restResult.getAnswers();

    ArrayList<Map<String, String>> list = new ArrayList<>();

    // One row per answer, in the order the answers were cached.
    for (int i = 0; i < answerList.size(); i++) {
      RestVelridexResult.Answer answer = answerList.get(i);
      list.add(putData(answer.getQuestion().getName(), answer.getAnswer()));
    }
    return list;
  }

  private RestVelridexResult getSurveyResultFromSettings() {
    VelridexSettings settings = VelridexSettings.getInstance(getApplicationContext());
    final String resultJson = settings.getCachedSurveyResultJson(getApplicationContext(), mSurveyId);
    return RestVelridexRetrofitController.GSON.fromJson(resultJson, RestVelridexResult.class);
  }

  private HashMap<String, String> putData(String name, String purpose) {
    HashMap<String, String> item = new HashMap<String, String>();
    item.put("name", name);
    item.put("purpose", purpose);
    return item;
  }
}
