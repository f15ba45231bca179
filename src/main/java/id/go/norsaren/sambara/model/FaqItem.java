/*
 * Holds one FAQ entry as read-only values. The constructor keeps id, name, question and answer,
 * and drops timeStamp and pkb.
 */
package id.go.norsaren.sambara.model;

public class FaqItem {
    private int id;
    private String name;
    private String question;
    private String answer;

    /**
     * No argument is checked, so null strings are stored and returned as given.
     */
    public FaqItem(int id, int timeStamp, String name,
                       String question, String answer, boolean pkb) {
        this.id = id;
        this.name = name;
        this.question = question;
        this.answer = answer;
    }

    public String getAnswer() {
        return answer;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }
}
