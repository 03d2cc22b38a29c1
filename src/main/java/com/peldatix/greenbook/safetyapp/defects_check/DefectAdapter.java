/*
 * Binds each defect in the given list to a row showing its note as HTML and the titles of its
 * hazard and status. Those titles are found by matching the hazard id against the hazard list and
 * the status value against the status list. The edit button opens PreviousDefectActivity with the
 * company and location ids and the defect's JSON text. The adapter keeps the caller's list object
 * itself, so changes the caller makes to that list appear after notifyDataSetChanged.
 */
package com.peldatix.greenbook.safetyapp.defects_check;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.object_models.HazardsModel;
import com.peldatix.greenbook.safetyapp.object_models.StatusModel;

import java.util.List;

public class DefectAdapter extends RecyclerView.Adapter<DefectAdapter.Holder> {

      private Context context;
      private List<DefectModel> items;

      List<HazardsModel> hazardsList;
      List<StatusModel> statusList;
    /**
     * The constructor always overwrites these -1 initial values. The ids are passed unchanged into
     * every edit intent.
     */
    private int compID = -1, locID = -1;

      public DefectAdapter(List<DefectModel> items, List<HazardsModel> subjectList, List<StatusModel> statusList, int compID, int locID, Context context) {
        this.items = items;
        this.hazardsList = subjectList;
        this.statusList = statusList;
        this.context = context;
        this.compID = compID;
        this.locID = locID;

      }

      /**
       * Looks up the row's views once per inflated layout, so binding does not search the view
       * tree again.
       */
      public class Holder extends RecyclerView.ViewHolder {
        ConstraintLayout constraintLayout;
        TextView note, subject, status;
        Button editBtn;

        public Holder(@NonNull View itemView) {
          super(itemView);
          constraintLayout = itemView.findViewById(R.id.itemCL);
          note = itemView.findViewById(R.id.noteTV);
          subject = itemView.findViewById(R.id.subjectTV);
          status = itemView.findViewById(R.id.status);
          editBtn = itemView.findViewById(R.id.editBtn);
        }
      }

      @NonNull
      @Override
      public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while still
        // applying the parent's layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_defect, parent, false);
        return new Holder(itemView);
      }

      @Override
      public void onBindViewHolder(@NonNull Holder holder, int position) {
        final DefectModel item = items.get(position);

        int hazard_id = item.hazard_id;
        int status = item.getStatus();
        // The note is parsed as HTML, so tags in it render as formatting rather than as literal
        // text.
        holder.note.setText(Html.fromHtml(item.getNote()));
        // If no hazard matches, the text stays empty. If several match, the last one wins. The
        // status loop below behaves the same way.
        holder.subject.setText("");
        // Both fields are reset because holders are reused; without this a row with no match would
        // keep the titles of the defect it showed before.
        holder.status.setText("");
        for(int i = 0; i < hazardsList.size(); i++){
          if(hazardsList.get(i).getId() == hazard_id){
            holder.subject.setText(hazardsList.get(i).getTitle());
          }
        }
        for(int i = 0; i < statusList.size(); i++){
          if(statusList.get(i).getValue() == status){
            holder.status.setText(statusList.get(i).getTitle());
          }
        }

        // Each bind replaces the listener with one capturing the defect just bound. A click
        // therefore opens the defect the row currently shows.
        holder.editBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {

            Intent intent = new Intent(context, PreviousDefectActivity.class);
            intent.putExtra("company_id",compID);
            intent.putExtra("location_id",locID);
            // The defect is sent as the text of its getJsObject JSON, not as an object.
            intent.putExtra("item",item.getJsObject().toString());
            context.startActivity(intent);
          }
        });
      }

      @Override
      public int getItemCount() {
        return items.size();
      }
}
