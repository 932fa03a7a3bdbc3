/*
 * Shows a multiple-choice survey question as a checkable list and keeps the picked choices across
 * visits. onCreate restores selections saved in the default SharedPreferences under the question
 * id and then deletes them. Taps toggle choices in two parallel lists, and getAnswers saves the
 * current selection back and turns it into one comma-joined answer. isNextPage and checkIfAnswered
 * report whether at least one choice is picked.
 */
package tech.velridex.sdk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ViewsMultipleQuestionFragment extends ViewsQuestionFragment {

    /**
     * Choice names in the question's order; an index here is the list row used by setItemChecked
     * and the click listener.
     */
    private String[] mChoices;
    /**
     * This fragment's question id, taken from its question in onCreate. It is the save and
     * restore key.
     */
    private String questionId = "";
    /**
     * Selections paired with their list rows, kept in the same order as mSelectedChoices so that
     * an index in one points to the same entry in the other; this is the list that is saved and
     * restored.
     */
    private List<PositionToChoice> resultListMap;
    private List<String> mSelectedChoices;
    private boolean mIsNextPage = true;

    protected static ViewsMultipleQuestionFragment newInstance(RestVelridexSurvey.Question question) {
        Bundle args = new Bundle();
        ViewsMultipleQuestionFragment fragment = new ViewsMultipleQuestionFragment();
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

        // Restore previously saved selections for this question
        if(resultListMap == null){
            resultListMap = new ArrayList<>();
            // Gson returns null when nothing is saved under the key, and the check below turns
            // that into an empty list. The saved entry is removed right after reading, so it comes
            // back only if getAnswers saves it again.
            resultListMap = getArrayList(questionId);
            clearList(questionId);
            if(resultListMap == null){
                resultListMap = new ArrayList<>();
            }
        }
        if(mSelectedChoices == null){
            mSelectedChoices = new ArrayList<>();
            // Rebuilt from the restored list in its order, which keeps the two lists aligned by
            // index.
            if(resultListMap.size() > 0){
                for (PositionToChoice result : resultListMap) {
                    mSelectedChoices.add(result.getChoice());
                }
            }
        }


        List<RestVelridexSurvey.Choice> choices = mQuestion.getChoices();
        mChoices = new String[choices.size()];
        for (int i = 0; i < choices.size(); i++){
            mChoices[i] = choices.get(i).getName();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tech_velridex_sdk_layout_question_multiple;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView mQuestionView = (ListView) this.mQuestionView;
        ArrayAdapter adapter = new ArrayAdapter(
                getContext(),
                android.R.layout.simple_list_item_multiple_choice,
                mChoices);
        mQuestionView.setAdapter(adapter);

        // Rechecks each restored row; with any restored row the question already counts as
        // answered.
        if(resultListMap.size() > 0){
            for (PositionToChoice result : resultListMap) {
                int idx = result.getPosition();
                mQuestionView.setItemChecked(idx, true);
            }
        }

        if (resultListMap.size() > 0) {
            mIsNextPage = true;
            checkIfAnswered(mIsNextPage);
        }

        mQuestionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A tap toggles: a new choice is appended to both lists, and a picked one is
                // removed from both at its index in mSelectedChoices. For example, picking A, then
                // B, then tapping A again removes index 0 from each list and leaves B. mIsNextPage
                // ends true only while at least one choice remains.
                mIsNextPage = false;
                String selectedChoice = mChoices[position];
                if(!mSelectedChoices.contains(selectedChoice)) {
                    mSelectedChoices.add(selectedChoice);
                    resultListMap.add(new PositionToChoice(selectedChoice, position));
                } else{
                    int itemToRemove = mSelectedChoices.indexOf(selectedChoice);
                    mSelectedChoices.remove(selectedChoice);
                    resultListMap.remove(itemToRemove);
                }
                if (mSelectedChoices.size() > 0) {
                    mIsNextPage = true;
                }
                checkIfAnswered(mIsNextPage);
            }
        });
    }

    public void saveArrayList(List<PositionToChoice> list, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        System.out.println("jsonString SET: " + json);
        editor.putString(key, json);
        // apply writes in the background, while the new value is readable from prefs at once.
        editor.apply();
    }

    public void clearList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        String id = key;
        // The removal is only staged until commit below, so this read and print still see the
        // stored value.
        String jsonString = prefs.getString(id, null);
        System.out.println("jsonString CLEAR: " + jsonString);
        editor.commit();
    }

    public List<PositionToChoice> getArrayList(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String id = key;
        String jsonString = prefs.getString(id, null);
        System.out.println("jsonString GET: " + jsonString);
        Type type = new TypeToken<List<PositionToChoice>>() {}.getType();
        // Returns null when the key holds nothing.
        return gson.fromJson(jsonString, type);
    }

    @Override
    public boolean isNextPage() {
        return mIsNextPage;
    }

    @Override
    public RestVelridexResult.Answer[] getAnswers() {
        // null means unanswered, and no save happens then, so an empty selection leaves nothing
        // stored.
        if (mSelectedChoices == null || mSelectedChoices.isEmpty()){
            return null;
        }
        // Saving here is what lets onCreate restore the picks when the question is shown again.
        saveArrayList(resultListMap, questionId);

        List<String> selections = new ArrayList<>();
        // All picks form one answer joined by commas in tap order, e.g. B then A gives "B,A", so
        // the array always has exactly one element.
        selections.add(TextUtils.join(",", mSelectedChoices));

        RestVelridexResult.Answer[] answers = new RestVelridexResult.Answer[selections.size()];
        for (int i = 0; i < selections.size(); i++){
            String selection = selections.get(i);
            answers[i] = createAnswer(selection);
        }
        return answers;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
