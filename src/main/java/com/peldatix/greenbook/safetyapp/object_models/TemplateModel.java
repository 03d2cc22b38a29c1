package com.peldatix.greenbook.safetyapp.object_models;

import java.util.List;

/**
 * A checklist template with its questions. The question list is kept as given: the adapters put
 * it into a Bundle as a ParcelableArrayList, so callers pass an ArrayList.
 */
public class TemplateModel {
    private int id;
    private int user_id;
    private String title;
    private int status;
    private String date_created;
    private List<QuestionModel> questionList;

    public TemplateModel(int id, int user_id, String title, int status, String date_created, List<QuestionModel> questionList) {
        this.id = id;
        this.user_id = user_id;
        this.title = title;
        this.status = status;
        this.date_created = date_created;
        this.questionList = questionList;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<QuestionModel> getQuestionList() {
        return questionList;
    }
}
