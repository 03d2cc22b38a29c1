/*
 * Lists the templates loaded through DataManager and carries the chosen company and location
 * forward when a template is picked. onCreate copies the intent extras into static fields, builds
 * TemplateListAdapter over the loaded templates, attaches it to the RecyclerView and plays an
 * entrance animation. TemplateListAdapter reads the static fields directly on a row tap, so they
 * must be filled before any click.
 */
package com.peldatix.greenbook.safetyapp.templates_list;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.DataManager;
import com.peldatix.greenbook.safetyapp.object_models.TemplateModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TemplateListActivity extends AppCompatActivity {

    ImageView backImgAction;
    TemplateListAdapter mAdapter;
    List<TemplateModel> templtes = new ArrayList<>();
    Bundle bundle;
    /**
     * These are static so the adapter can read them by class name; when no extras arrive they keep
     * whatever the previous bundle set.
     */
    static String comp = "";
    static String loc = "";
    static int comp_id;
    static int loc_id;
    DataManager dataManager;
    ConstraintLayout animCL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_list);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The light status bar flag and getColor(int, Theme) need API 23 (M); on older devices
            // only the action bar is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            ab.hide();
        }

        animCL = findViewById(R.id.animCL);
        dataManager = new DataManager(this);
        backImgAction = findViewById(R.id.backImgAction);
        bundle = getIntent().getExtras();
        if (bundle != null) {
            comp = bundle.getString("company");
            loc = bundle.getString("location");
            comp_id = bundle.getInt("company_id");
            loc_id = bundle.getInt("location_id");
        }
        backImgAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // setDataAdapter has to run first, otherwise setupRecyclerView would hand the RecyclerView
        // a null adapter.
        setDataAdapter();
        setupRecyclerView();

        animation();
    }

    void animation(){
        Animation fadeAlphaAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up_anim);
        fadeAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE removes the animated layout from both drawing and layout once the animation
                // has finished.
                animCL.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animCL.startAnimation(fadeAlphaAnimation);
    }

    private void setDataAdapter() {
        // RecyclerView data source
        templtes = getUpdatedListOfTemlates();
        mAdapter = new TemplateListAdapter(templtes, this);
        mAdapter.notifyDataSetChanged();
    }

    private void setupRecyclerView() {

        RecyclerView rv = findViewById(R.id.templateRV);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(mAdapter);
    }

    /**
     * A JSONException from DataManager is logged and the empty list created here is returned, so
     * the screen still opens with zero rows.
     */
    private List<TemplateModel> getUpdatedListOfTemlates() {
        List<TemplateModel> items = new ArrayList<>();
        try {
            items = dataManager.getDataTemplates();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }
}
