/*
 * Gson model of a survey. The top-level fields set when it fires and what is shown after it, and
 * the nested Question and Choice classes carry the items to answer. List fields start as empty
 * lists, so JSON without questions or choices leaves an empty list rather than null, unless the
 * JSON holds an explicit null.
 */
package tech.velridex.sdk;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A survey of an event: its questions, activation, date window, closing message and call to action.
 */
class RestVelridexSurvey {

    /**
     * Sets how a question is asked; an unknown type string reads as null through Gson's enum
     * handling.
     */
    enum QuestionType {
        STANDARD, BOOLEAN, RATING, SLIDER, SINGLE, MULTIPLE, NUMBER
    }

    @Expose
    private int id;

    @Expose
    private String name;

    @Expose
    private String title;

    @Expose
    private int eventId;

    @Expose
    private RestVelridexVenue.Activation activation;

    @Expose
    private Date startTime;

    @Expose
    private Date endTime;

    @Expose
    private String ctaLabel;

    @Expose
    private String ctaDeepLink;

    @Expose
    private String closingMessage;

    /**
     * Kept in the order Gson reads them from the JSON array.
     */
    @Expose
    private List<Question> questions = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getEventId() {
        return eventId;
    }

    public RestVelridexVenue.Activation getActivation() {
        return activation;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getCtaLabel() {
        return ctaLabel;
    }

    public String getCtaDeepLink() {
        return ctaDeepLink;
    }

    public String getClosingMessage() {
        return closingMessage;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    static class Question {
        @Expose
        private Integer id;

        @Expose
        private String name;

        @Expose
        private QuestionType type;

        /**
         * Empty unless the JSON lists choices for this question.
         */
        @Expose
        private List<Choice> choices = new ArrayList<>();

        /**
         * Boxed, so a question without an id reads as null rather than 0.
         */
        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public QuestionType getType() {
            return type;
        }

        public List<Choice> getChoices() {
            return choices;
        }
    }

    /**
     * A choice is known only by its name; no id or position is parsed.
     */
    static class Choice {
        @Expose
        private String name;

        public String getName() {
            return name;
        }
    }
}
