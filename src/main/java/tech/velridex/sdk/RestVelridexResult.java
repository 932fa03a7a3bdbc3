/*
 * Two constructors serve the two directions. The no-argument one lets Gson fill a result from
 * JSON. The other builds an outgoing result from the start and end times, the answers and the
 * survey whose id it copies. Answer pairs a Question with its answer text.
 */
package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A survey result: sent by POST results, answered with its id, and cached with the server's id
 * as resultId.
 */
class RestVelridexResult {

    /**
     * Stays 0 on a result built on the device; only Gson fills it, when it reads a response.
     */
    @Expose
    private int id;

    /**
     * Neither constructor sets it; only setResultId or Gson fills it.
     */
    @Expose
    private int resultId;

    @Expose
    private int surveyId;

    @Expose
    private Date startDate;

    @Expose
    private Date endDate;

    @Expose
    private List<Answer> answers = new ArrayList<>();

    RestVelridexResult() {
    }

    RestVelridexResult(Date startDate, Date endDate, List<Answer> answers, RestVelridexSurvey survey) {
        this.startDate = startDate;
        this.endDate = endDate;
        // The caller's list is stored as given, not copied, so later changes to that list show in
        // the result.
        this.answers = answers;
        // survey must be non-null; only its id is kept.
        this.surveyId = survey.getId();
    }

    public int getId() {
        return id;
    }

    public int getResultId() {
        return resultId;
    }

    public void setResultId(int resultId) {
        this.resultId = resultId;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * Inner, non-static classes, so each instance belongs to an enclosing result and is created
     * through one, as in result.new Answer().
     */
    class Answer {
        @Expose
        private Question question;

        @Expose
        private String answer;

        public Question getQuestion() {
            return question;
        }

        public void setQuestion(Question question) {
            this.question = question;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }

    class Question {
        @Expose
        private Integer id;

        @Expose
        private String name;

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
