/*
 * Binds saved inspection records to list rows showing location, company, date and template, and
 * opens a tapped record. The constructor loads the template list once through DataManager. A row
 * click parses the record's stored inspection JSON for template, company and location ids, looks
 * up the matching template's questions, and starts SelectivCheckReportActivity with those values
 * in a Bundle. The hosting activity is then finished, so the context passed in must be a
 * SavedListActivity. swapItems lets the search in SavedListActivity change which list is shown.
 */
package com.peldatix.greenbook.safetyapp.saved_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.object_models.QuestionModel;
import com.peldatix.greenbook.safetyapp.object_models.SavedItemModel;
import com.peldatix.greenbook.safetyapp.object_models.TemplateModel;
import com.peldatix.greenbook.safetyapp.selectiv_check.SelectivCheckReportActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedListAdapter extends RecyclerView.Adapter<SavedListAdapter.Holder> {
    List<SavedItemModel> savedItemModelList;
    private Context context;
    DataManager dataManager;
    List<TemplateModel> templateTypes;
    public SavedListAdapter(List<SavedItemModel> savedItemModelList, Context context) {
        this.savedItemModelList = savedItemModelList;
        this.context = context;
        dataManager = new DataManager(this.context);
        templateTypes = getUpdatedListOfTemlates();
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it appear
     * after the next notify.
     */
    public void swapItems(List<SavedItemModel> savedItemModelList){
        this.savedItemModelList = savedItemModelList;
        notifyDataSetChanged();
    }
    /**
     * If reading the templates throws a JSONException, an empty list is kept. Every click then
     * finds no template and sends an empty question list.
     */
    private List<TemplateModel> getUpdatedListOfTemlates(){
        List<TemplateModel> mTemplateTypes = new ArrayList<>();
        try {
            mTemplateTypes = dataManager.getDataTemplates();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mTemplateTypes;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saved_list, parent, false);

        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, int position) {
        // The position is captured at bind time. The click listener later uses this same index on
        // whichever list savedItemModelList refers to at that moment.
        final int index = holder.getAdapterPosition();

        holder.loc.setText(savedItemModelList.get(index).getLoc());
        holder.comp.setText(savedItemModelList.get(index).getComp());
        holder.date.setText(savedItemModelList.get(index).getDate());
        holder.tepm.setText(savedItemModelList.get(index).getTempl());

        holder.constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = savedItemModelList.get(index).getSavesItemList();
                int templ_ID = 0;
                int comp_ID = 0;
                int loc_id = 0;
                try {
                    // The "inspection" value is itself JSON stored as a string, so it is read as
                    // text and parsed a second time. If a key is missing, the remaining ids stay
                    // 0: a record without "location_id" sends its template and company ids with
                    // loc_id 0.
                    JSONObject inspection = new JSONObject(json.getString("inspection"));
                    templ_ID = inspection.getInt("template_id");
                    comp_ID = inspection.getInt("company_id");
                    loc_id = inspection.getInt("location_id");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Questions of the template the saved inspection was made with
                List<QuestionModel> questions = new ArrayList<>();
                // The first template whose id equals templ_ID supplies the questions; with no
                // match, the empty list from above is sent.
                for (int i = 0; i < templateTypes.size(); i++){
                    if (templateTypes.get(i).getId() == templ_ID){
                        questions = templateTypes.get(i).getQuestionList();
                        break;
                    }
                }

                Intent intent = new Intent(context, SelectivCheckReportActivity.class);
                Bundle bundle = new Bundle();
                // The cast succeeds only if getQuestionList returns an ArrayList; the empty
                // default always is one.
                ArrayList<QuestionModel> questionsList = (ArrayList<QuestionModel>) questions;
                bundle.putParcelableArrayList("questions" , questionsList);
                bundle.putString("company", savedItemModelList.get(index).getComp());
                bundle.putString("location", savedItemModelList.get(index).getLoc());
                bundle.putInt("loc_id",loc_id);
                bundle.putInt("comp_id",comp_ID);
                bundle.putString("template",savedItemModelList.get(index).getTempl());
                bundle.putInt("template_id",templ_ID);
                bundle.putString("savedItemID",savedItemModelList.get(index).getSavedItemID());
                intent.putExtras(bundle);
                context.startActivity(intent);

                ((SavedListActivity)context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return savedItemModelList.size();
    }

    public class Holder extends RecyclerView.ViewHolder{
        TextView loc;
        TextView comp;
        TextView date;
        TextView tepm;
        ConstraintLayout constraintLayout;
        public Holder(@NonNull View itemView) {
            super(itemView);
            comp = (TextView)itemView.findViewById(R.id.compItemTV);
            loc = (TextView)itemView.findViewById(R.id.locItemTV);
            date = (TextView)itemView.findViewById(R.id.dateItemTV);
            tepm = (TextView)itemView.findViewById(R.id.tempItemTV);
            constraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraintLayout);

        }
    }
}
