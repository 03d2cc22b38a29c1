/*
 * Plain holder for one question whose Parcel form is five values in a fixed order, shared by
 * writeToParcel and the Parcel constructor.
 */
package com.peldatix.greenbook.safetyapp.object_models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One question of a template. Parcelable, because the template's questions travel to the
 * checklist screen as a ParcelableArrayList.
 */
public class QuestionModel implements Parcelable {
    private int id;
    private int template_id;
    private String text;
    private int position;
    private int score;

    public QuestionModel(int id, int template_id, String text, int position, int score) {
        this.id = id;
        this.template_id = template_id;
        this.text = text;
        this.position = position;
        this.score = score;
    }

    protected QuestionModel(Parcel in) {
        // Reads in exactly the order writeToParcel writes: id, template_id, text, position, score;
        // changing one side without the other shifts every later value.
        this(in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt());
    }

    /**
     * Android looks up this static CREATOR field to rebuild single instances and arrays when
     * unparceling.
     */
    public static final Creator<QuestionModel> CREATOR = new Creator<QuestionModel>() {
        @Override
        public QuestionModel createFromParcel(Parcel in) {
            return new QuestionModel(in);
        }

        @Override
        public QuestionModel[] newArray(int size) {
            return new QuestionModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(template_id);
        dest.writeString(text);
        dest.writeInt(position);
        dest.writeInt(score);
    }

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    public int getScore() {
        return score;
    }
}
