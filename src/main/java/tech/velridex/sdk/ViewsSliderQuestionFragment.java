/*
 * A slider question using a SeekBar whose progress is shown and reported one higher. A label
 * follows the thumb: it is placed at the start when the view is created and moved on each progress
 * change. Next is enabled as soon as the view exists. getAnswers reads the bar's progress again
 * and returns it plus one as text.
 */
package tech.velridex.sdk;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Slider Question View, uses {@link SeekBar} widget.
 */
public class ViewsSliderQuestionFragment extends ViewsQuestionFragment{

    private boolean mIsNextPage;
    private View currentView;
    private TextView label;
    private SeekBar seekBar;
    private int progress;


    public ViewsSliderQuestionFragment(){
        L.d("ViewSliderQuestionFragment","----------------just see if is started");
    }

    protected static ViewsSliderQuestionFragment newInstance(RestVelridexSurvey.Question question) {
        Bundle args = new Bundle();
        ViewsSliderQuestionFragment fragment = new ViewsSliderQuestionFragment();
        fragment.setmQuestionId(question.getId());
        args.putString(QUESTION, RestVelridexRetrofitController.GSON.toJson(question));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentView = view;
        SeekBar mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        label = (TextView)currentView.findViewById(R.id.seek_label);
        // The label starts 28 pixels left of the bar at a fixed y of 300 and reads "1", matching
        // progress 0.
        label.setX(mSeekBar.getX() -28);
        label.setY(300);
        label.setText("1");
        mIsNextPage = true;
        checkIfAnswered(true);


        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Horizontal position of the thumb, used to move the label along with it
                int seekPosition = (seekBar.getWidth() - seekBar.getThumbOffset() * 2) * progress / seekBar.getMax();
                // For example, width 500, thumb offset 20, max 9 and progress 3 give (500 - 40) *
                // 3 / 9 = 153 with integer division. The label reads "4" and moves to the bar's x
                // minus 28, plus 153, plus 10.
                label.setText(""+(progress+1));
                L.d("crap",String.valueOf(progress));
                label.setX(seekBar.getX() - 28 + seekPosition + seekBar.getThumbOffset()/2);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    @Override
    public int getLayoutResource() {
        return R.layout.tech_velridex_sdk_layout_question_slider;
    }

    @Override
    public boolean isNextPage() {
        return mIsNextPage;
    }

    @Override
    public RestVelridexResult.Answer[] getAnswers() {
        seekBar = mQuestionView.findViewById(R.id.seek_bar);
        // Uses the same offset as the label, so progress 0 is answered as "1".
        progress  = seekBar.getProgress()+1;

        return new RestVelridexResult.Answer[]{
                createAnswer(String.valueOf(progress))
        };
    }
}
