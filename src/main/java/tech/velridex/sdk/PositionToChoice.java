package tech.velridex.sdk;

/**
 * A chosen answer of a single- or multiple-choice question with its list position, kept as JSON in
 * the default preferences.
 */
class PositionToChoice {
    private String choice;
    private int position;

    PositionToChoice(String choice, int position) {
        this.choice = choice;
        this.position = position;
    }

    public String getChoice() {
        return choice;
    }

    public int getPosition() {
        return position;
    }
}
