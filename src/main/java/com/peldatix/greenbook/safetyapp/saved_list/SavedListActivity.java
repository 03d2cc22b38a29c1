/*
 * Shows the saved inspection records kept in preferences as a vertical RecyclerView list with a
 * search box. onCreate reads the stored JSON array text twice into two separate lists: one kept
 * whole, and one reused as the filter result. It then wires the back button and search listener,
 * and last builds SavedListAdapter and attaches it. Each text change refills the filter list and
 * hands the adapter either that list or the full one.
 */
package com.peldatix.greenbook.safetyapp.saved_list;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.object_models.SavedItemModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SavedListActivity extends AppCompatActivity {
    List<SavedItemModel> savedList = new ArrayList<>();
    List<SavedItemModel> filtedSavedList = new ArrayList<>();
    SavedListAdapter mAdapter;
    ImageView backIV;
    SearchView searchView;
    PreferencesHelper preferencesHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_list);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            actionBar.hide();
        }

        searchView = (SearchView) findViewById(R.id.searchView);
        backIV = (ImageView) findViewById(R.id.backIV);

        preferencesHelper = new PreferencesHelper(this);
        try {
            // The two calls give two distinct lists with their own item objects, so clearing
            // filtedSavedList during a search never empties savedList. If the stored text is not a
            // valid array, the exception leaves both as the empty lists they were initialised
            // with.
            savedList = getSavedListItems();
            filtedSavedList = getSavedListItems();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit action to the SearchView, since filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filtedSavedList.clear();
                for (int i = 0; i < savedList.size(); i++){
                    String comp = savedList.get(i).getComp();
                    String locc = savedList.get(i).getLoc();
                    // Matching is a case-sensitive substring test on company or location. With
                    // companies "Acme" and "Beta", the text "Ac" keeps only Acme, while "ac" keeps
                    // neither.
                    if (comp.contains(newText)||locc.contains(newText) || newText.isEmpty()){
                        filtedSavedList.add(savedList.get(i));
                    }
                }
                // An empty query puts the full list back. Otherwise the adapter keeps a reference
                // to filtedSavedList, which the next change clears and rebuilds in place.
                if (!newText.isEmpty()){
                    mAdapter.swapItems(filtedSavedList);
                }else{
                    mAdapter.swapItems(savedList);
                }

                return true;
            }
        });

        setDataAdapter();
        setupRecyclerView();
    }

    private void setDataAdapter() {
        mAdapter = new SavedListAdapter(savedList, this);
        mAdapter.notifyDataSetChanged();
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);
    }

    private List<SavedItemModel> getSavedListItems() throws JSONException {
        List<SavedItemModel> listOfSavedItems = new ArrayList<>();
        String savedListString = preferencesHelper.getSavedList();
        JSONArray savedListArray;
        // An empty stored string yields an empty list. Malformed text, or an element that is not
        // an object, makes the JSONArray parse or getJSONObject throw to the caller.
        if (savedListString.isEmpty()){
            savedListArray = new JSONArray();
        }else{
            savedListArray  = new JSONArray(savedListString);
        }
        for (int i = 0; i < savedListArray.length(); i++){
            listOfSavedItems.add(new SavedItemModel(savedListArray.getJSONObject(i)));
        }

        return listOfSavedItems;
    }
}
