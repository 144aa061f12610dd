/*
 * Mutable holder for one level: a question, its answer, a ribbon string and a category number,
 * each with a getter and a setter. LevelsHandlerTest shows levelshand filling question, answer and
 * ribbon from XML.
 */
package com.MB.pic4;

public class Level {

    private String levelId;
    private String question;
    private String answer;
    /**
     * Kept as text; the parser test expects "1" and "2" here.
     */
    private String ribbon;
    /**
     * Stays 0 until it is set.
     */
    private int category;

    public String getLevelId() {
        return levelId;
    }

    public void setLevelId(String levelId) {
        this.levelId = levelId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getRibbon() {
        return ribbon;
    }

    public void setRibbon(String ribbon) {
        this.ribbon = ribbon;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
