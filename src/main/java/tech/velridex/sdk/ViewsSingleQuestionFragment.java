/*
 * A single-choice question that shows the choice names in a ListView and remembers the selection
 * per question in the default SharedPreferences. onCreate reads the saved selection stored under
 * the question id, removes that key and builds the array of choice names. onViewCreated checks the
 * restored rows again and enables next if there was a saved selection. Clicks replace the
 * selection. getAnswers writes the selection back under the same key before returning the answer,
 * so a later instance for this question can restore it.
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

/**
 * Single-Choice Question View, uses {@link ListView} widget.
 */
public class ViewsSingleQuestionFragment extends ViewsQuestionFragment {

    private boolean mIsNextPage;
    /**
     * Pairs of choice name and list position; after any click it holds at most one entry.
     */
    private List<PositionToChoice> resultListMap;
    private String [] mChoices;
    private String mAnswer;
    /**
     * String form of the question id, used as the SharedPreferences key.
     */
    private String questionId="";

    protected static ViewsSingleQuestionFragment newInstance(RestVelridexSurvey.Question question) {
        Bundle args = new Bundle();
        ViewsSingleQuestionFragment fragment = new ViewsSingleQuestionFragment();
        fragment.setmQuestionId(question.getId());
        args.putString(QUESTION, RestVelridexRetrofitController.GSON.toJson(question));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved choices are stored per question
        questionId = String.valueOf(mQuestion.getId());
        // A new instance starts with a null list, so the saved selection is loaded once per
        // instance.
        if (resultListMap == null) {
            resultListMap = new ArrayList<>();
            // Gson returns null when the key is missing, which the check below turns into an empty
            // list.
            resultListMap = getArrayList(questionId);
            // The key is removed right after reading, so the saved selection only survives if
            // getAnswers saves it again.
            clearList(questionId);
            if (resultListMap == null) {
                resultListMap = new ArrayList<>();
            }
        }
        List<RestVelridexSurvey.Choice> list = mQuestion.getChoices();

        // Array indexes match list positions, which lets a click position select
        // mChoices[position].
        mChoices = new String[list.size()];
        for (int i =0;i<list.size();i++){
            mChoices[i]= list.get(i).getName();
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.tech_velridex_sdk_layout_question_single;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = (ListView) mQuestionView;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_single_choice,mChoices);
        listView.setAdapter(adapter);
        // The answer is taken from the saved choice name, not from mChoices. For example, a saved
        // entry ("Blue", 2) checks row 2 and sets mAnswer to "Blue".
        if(resultListMap.size()>0) {
            for (PositionToChoice pair : resultListMap) {
                listView.setItemChecked(pair.getPosition(), true);
                if (listView.isItemChecked(pair.getPosition())) {
                    mAnswer = pair.getChoice();
                }
            }
        }
        // Without a restored selection, next stays disabled as the base view set it until the user
        // clicks a row.
        if(resultListMap.size()>0){
            mIsNextPage = true;
            checkIfAnswered(true);
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, clicking position 1 named "Red" leaves the list as [("Red", 1)] and
                // enables next. A choice with an empty name leaves the list empty and next
                // disabled.
                mIsNextPage = false;
                mAnswer = mChoices[position];
                resultListMap.clear();
                if(!mAnswer.isEmpty()){
                resultListMap.add(new PositionToChoice(mAnswer,position));
                mIsNextPage = true;
                }
                checkIfAnswered(mIsNextPage);
            }
        });





    }

    /**
     * Stores the list as Gson JSON under the key; apply writes in the background.
     */
    public void saveArrayList(List<PositionToChoice> list, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        System.out.println("jsonString SET: " + json);
        editor.putString(key, json);
        editor.apply();

    }
    /**
     * commit removes the key at once, before onCreate goes on.
     */
    public void clearList(String KEY_NAME){
        SharedPreferences prefs;
        SharedPreferences.Editor edit;

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        edit = prefs.edit();

        edit.remove(KEY_NAME);
        edit.commit();
    }
    /**
     * The TypeToken supplies the generic list type, so Gson builds PositionToChoice elements
     * rather than maps.
     */
    public List<PositionToChoice> getArrayList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        System.out.println("jsonString GET: " + json);

        Type type = new TypeToken<List<PositionToChoice>>() {
        }.getType();
        return gson.fromJson(json, type);
    }


    @Override
    public boolean isNextPage() {

        return mIsNextPage;
    }

    @Override
    public RestVelridexResult.Answer[] getAnswers() {
        // With no choice made, the result is null and nothing is saved.
        String answer= mAnswer;
        if (TextUtils.isEmpty(answer)) {
            return null;
        }
        saveArrayList(resultListMap,questionId);
        return new RestVelridexResult.Answer[]{
                createAnswer(answer)
        };
    }
}
