/*
 * Shows the passed note in an edit field and, on save, returns the caller's own extras with the
 * note replaced.
 */
package com.peldatix.greenbook.safetyapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits the note of one checklist state. It returns q_id, status and state_id as it got them,
 * with the edited note under "text".
 */
public class UpdateReportActivity extends AppCompatActivity {

    EditText noteET;
    Button saveBttn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_report);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        noteET = findViewById(R.id.noteET);
        saveBttn = findViewById(R.id.saveBttn);
        // Without extras an empty Bundle is used, so the field starts blank and save returns only
        // the note.
        final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        noteET.setText(extras.getString("text"));
        saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtras(extras);
                // Set after putExtras so the edited note overwrites the copied "text"; q_id,
                // status and state_id pass back untouched for the caller to find the state.
                result.putExtra("text", noteET.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
