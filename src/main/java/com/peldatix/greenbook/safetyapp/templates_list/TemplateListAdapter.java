/*
 * Binds each TemplateModel to a row with its HTML-formatted title and one of three icons chosen by
 * position. A tap opens SelectivCheckReportActivity with the template's questions, title and id,
 * plus company and location from TemplateListActivity's static fields, then finishes the host. The
 * context must be a TemplateListActivity because the click handler casts it.
 */
package com.peldatix.greenbook.safetyapp.templates_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.object_models.TemplateModel;
import com.peldatix.greenbook.safetyapp.selectiv_check.SelectivCheckReportActivity;

import java.util.ArrayList;
import java.util.List;

public class TemplateListAdapter extends RecyclerView.Adapter<TemplateListAdapter.TemplateHolder> {

    private List<TemplateModel> templateTypes;
    private Context context;

    public TemplateListAdapter(List<TemplateModel> templateTypes, Context context) {
        this.templateTypes = templateTypes;
        this.context = context;
    }

    @NonNull
    @Override
    public TemplateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_list, parent, false);
        return new TemplateHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TemplateHolder holder, final int position) {
        holder.textView.setText(Html.fromHtml(templateTypes.get(position).getTitle()));
        // The icons repeat every three rows: 0 gives ic_2, 1 gives ic_8 and 2 gives ic_14, and
        // position 4 gives 4 % 3 = 1, so ic_8 again.
        switch (position % 3) {
            case 0:
                holder.icImg.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_2));
                break;
            case 1:
                holder.icImg.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_8));
                break;
            case 2:
                holder.icImg.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_14));
                break;
        }
        holder.constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.ellipce.setImageDrawable(context.getResources().getDrawable(R.drawable.filled_ellipce));
                Intent intent = new Intent(context, SelectivCheckReportActivity.class);
                Bundle b = new Bundle();
                // The cast only works if getQuestionList returns an ArrayList of Parcelable items;
                // any other List type throws ClassCastException on the tap.
                b.putParcelableArrayList("questions", (ArrayList<? extends Parcelable>) templateTypes.get(position).getQuestionList());
                b.putString("company", TemplateListActivity.comp);
                b.putString("location", TemplateListActivity.loc);
                // These keys are loc_id and comp_id, not the location_id and company_id that
                // TemplateListActivity reads, so the receiver must use these names.
                b.putInt("loc_id", TemplateListActivity.loc_id);
                b.putInt("comp_id", TemplateListActivity.comp_id);
                b.putString("template", templateTypes.get(position).getTitle());
                b.putInt("template_id", templateTypes.get(position).getId());
                b.putString("savedItemID", "");
                intent.putExtras(b);
                context.startActivity(intent);
                ((TemplateListActivity)context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is kept by reference from the constructor, so the row count follows that same
        // list.
        return templateTypes.size();
    }

    /**
     * Each view is looked up once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    public class TemplateHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ConstraintLayout constraintLayout;
        ImageView icImg, ellipce;

        public TemplateHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.templateTV);
            constraintLayout = itemView.findViewById(R.id.templateContainerCL);
            icImg = itemView.findViewById(R.id.icImage);
            ellipce = itemView.findViewById(R.id.ellipeImg);
        }
    }
}
