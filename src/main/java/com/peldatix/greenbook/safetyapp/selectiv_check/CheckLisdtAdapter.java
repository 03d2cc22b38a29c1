/*
 * Runs a RecyclerView checklist in which each question row records status entries, each with a
 * timestamp, note and removal flag, into the static questionModels list. That list is seeded once
 * from the question items and shared by every adapter instance. A row starts neutral with its seek
 * bar at 50. Dragging the bar low or high, releasing it twice in the middle within 1500 ms, or
 * tapping either label picks status 1, 3 or 4. The pick locks the row and calls addState to append
 * an entry and a history card; qVisualUpdate restores the lock on rebind. The add button re-opens
 * the row, the save button writes the spinner choice and note into the newest entry, and several
 * casts require the context to be a SelectivCheckReportActivity.
 */
package com.peldatix.greenbook.safetyapp.selectiv_check;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.peldatix.greenbook.safetyapp.R;
import com.peldatix.greenbook.safetyapp.UpdateReportActivity;
import com.peldatix.greenbook.safetyapp.object_models.Inspection_Q_State_model;
import com.peldatix.greenbook.safetyapp.object_models.Inspection_Question_model;
import com.peldatix.greenbook.safetyapp.object_models.PickerItemModel;
import com.peldatix.greenbook.safetyapp.object_models.QuestionModel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Binds one question per position, keeping per-question state in the static questionModels rather
 * than in the holders, so that state outlives any single adapter or view.
 */
public class CheckLisdtAdapter extends RecyclerView.Adapter<CheckLisdtAdapter.CheckListHolder> {
    private Context context;
    private List<QuestionModel> items;
    /**
     * This static counter is the running id source for new state entries. Each bind adds
     * the row's stored state count and addState adds one per new entry, so it only grows and ids
     * are not consecutive.
     */
    private static int count = 0;
    /**
     * Request code passed with the camera intent on both the permission-granted path and the pre-M
     * path.
     */
    private static final int CAMERA_REQUEST = 10101;
    /**
     * Request code used when asking the activity to request the camera permission; the camera is
     * not started in that branch.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    private static final int GALLERY_REQUEST = 10106;
    /**
     * Absolute path of the file the camera should write into, set by createImageFile on newer
     * platforms and by the inline pre-M branch otherwise.
     */
    static String mCurrentPhotoPath;
    /**
     * Only assigned on the pre-M camera branch; the newer path keeps its file local to
     * dispatchTakePictureIntent.
     */
    private File cameraPhotoFile;
    /**
     * Static, so it is shared across adapter instances and keeps its entries when the adapter is
     * recreated; each entry's id is its index in the list.
     */
    static List<Inspection_Question_model> questionModels = new ArrayList<>();

    /**
     * Id of the newest state of the row whose camera button was last used, stored just before a
     * camera or gallery activity is launched.
     */
    static int StaticQStateID = -1;
    /**
     * Adapter position of that same row, stored alongside StaticQStateID.
     */
    static int StaticQID = -1;

    boolean createData = false;

    /**
     * Builds question models only when the shared list is empty. A second adapter created later
     * reuses the existing models, even if the new items list differs in size or content.
     */
    CheckLisdtAdapter(List<QuestionModel> items, Context context) {
        this.items = items;
        this.context = context;
        if (questionModels.size() == 0) {
            for (int i = 0; i < items.size(); i++) {
                // The model id is the loop index i, which is what updateQStateObj later compares
                // against adapter positions; status starts at 0, meaning no choice yet.
                Inspection_Question_model question_model = new Inspection_Question_model(i, 0, items.get(i).getText(), 0, 0, items.get(i).getPosition(), items.get(i).getScore());
                questionModels.add(question_model);
            }
        }

    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as a stable id, which holds only while the items list is not
        // reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Giving every position its own view type means RecyclerView never reuses a holder for a
        // different position. The history cards inflated into a holder therefore always belong to
        // the same question.
        return position;
    }

    @Override
    @NonNull
    public CheckListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check_list, parent, false);
        return new CheckListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CheckListHolder holder, final int position) {
        // Tapping anywhere on the card only dismisses the soft keyboard.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard((Activity) context);
            }
        });

        // Writes the spinner choice and description into the row's newest state entry, then asks
        // the activity to refresh the whole list.
        holder.saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard((Activity) context);
                int qID = holder.getAdapterPosition();
                List<Inspection_Q_State_model> qSModelList = questionModels.get(qID).getStateModelList();

                // With no entries there is nothing to update, so the click is ignored.
                if (qSModelList.size() == 0)
                    return;
                // The newest entry is taken as the last in the list, whether or not it is marked
                // removed.
                int QStateID = qSModelList.get(qSModelList.size() - 1).getId();
                // Spinner indices 0..3 map to statuses 1..4 by adding one. For example, index 1
                // becomes status 2, which updateQStateObj stores on the question as 3.
                updateQStateObj(qID, holder.statusSpinner.getSelectedItemPosition() + 1, QStateID, holder.descET.getText().toString());

                // getSelectedItemPosition returns -1 when nothing is selected, so the sum is 0 and
                // the row's look is left unchanged.
                if (holder.statusSpinner.getSelectedItemPosition() + 1 != 0) {
                    qVisualUpdate(holder, holder.statusSpinner.getSelectedItemPosition() + 1);
                }

                ((SelectivCheckReportActivity) context).updateListRecycleView();
            }
        });
        //Spinner content
        final List<String> pickerItems = new ArrayList<>();
        // The four labels are in status order: spinner index i stands for status i+1, matching the
        // switch cases that colour history cards.
        pickerItems.add("לא תקין");
        pickerItems.add("תקין במקום");
        pickerItems.add("תקין");
        pickerItems.add("לא רלוונטי");

        // Creating adapter for spinner
        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, pickerItems);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        holder.statusSpinner.setAdapter(dataAdapter);

        // Selection changes do nothing by themselves; the chosen value is only read when the save
        // button is pressed.
        holder.statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @SuppressLint("WrongConstant")
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Returning false lets the spinner still handle the touch and open its drop-down after the
        // keyboard is hidden.
        holder.statusSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard((Activity) context);
                return false;
            }
        });

        //PickerItemModel
        PickerItemModel[] piM = {
                new PickerItemModel("צלם", R.drawable.camera_ic),
                new PickerItemModel("בחר מהגלריה", R.drawable.ic_gallery)
        };

        // Dialog list of two picker entries; getView puts each entry's icon to the left of its
        // text.
        final ListAdapter adapter = new ArrayAdapter<PickerItemModel>(
                context,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                piM){
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(piM[position].icon, 0, 0, 0);

                // Converts 5 dp to pixels with rounding. On a density of 2.0 this gives 5*2.0+0.5
                // = 10.5, truncated to 10 px.
                int dp3 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp3);

                return v;
            }
        };

        // Offers camera or gallery for the row; both need the row to already have at least one
        // state entry.
        holder.cameraBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard((Activity) context);
                new AlertDialog.Builder(context).setTitle("בחר").
                        setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @SuppressLint("InlinedApi")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position is read when the dialog item is clicked rather than
                                // captured at bind time, so it stays correct if the row has moved
                                // since binding.
                                int qID = holder.getAdapterPosition();
                                List<Inspection_Q_State_model> qSModelList = questionModels.get(qID).getStateModelList();
                                if (qSModelList.size() == 0)
                                    return;
                                int QStateID = qSModelList.get(qSModelList.size() - 1).getId();
                                StaticQStateID = QStateID;
                                StaticQID = qID;
                                // which is the index in the picker array: 0 is the camera entry,
                                // anything else is the gallery.
                                if (which == 0) {
                                    // From API 23 the camera permission is checked at run time. If
                                    // it is missing, only the permission request is made and the
                                    // user must choose the camera again once it is granted.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                                            ((SelectivCheckReportActivity) context).requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);
                                        } else {
                                            dispatchTakePictureIntent();
                                        }
                                    } else {
                                        // Before API 23 the photo goes to the shared public
                                        // Pictures directory, named by the current time in
                                        // milliseconds, and is exposed through the app's file
                                        // provider.
                                        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                        cameraPhotoFile = new File(dir, System.currentTimeMillis() + ".jpg");
                                        mCurrentPhotoPath = cameraPhotoFile.getAbsolutePath();
                                        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraPhotoFile));

                                        ((SelectivCheckReportActivity) context).startActivityForResult(takePicture, CAMERA_REQUEST);
                                    }

                                    dialog.cancel();
                                } else {

                                    // Gallery picks go through ACTION_PICK on the external image
                                    // store, and the result goes to the activity with
                                    // GALLERY_REQUEST.
                                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                    ((SelectivCheckReportActivity) context).startActivityForResult(pickPhoto, GALLERY_REQUEST);
                                    dialog.cancel();
                                }
                            }
                        }).show();
            }
        });
        // One-element array so the anonymous listeners below can write to it, since captured
        // locals must be effectively final.
        int[] status = {0};


        Inspection_Question_model question_model = questionModels.get(position);

        // Status 0 means the question has no chosen status yet, so the row stays in its neutral,
        // editable state.
        if (question_model.getStatus() != 0){
            qVisualUpdate(holder, question_model.getStatus());
        }

        List<Inspection_Q_State_model> qState_list = question_model.getStateModelList();

        int numOfState = qState_list.size();
        // Advances the shared id counter by every stored entry, removed ones included, each time a
        // row is bound.
        count += numOfState;

        // Counts the entries that are not marked removed; this count caps how many cards the
        // container may hold.
        int pos1count = 0;
        for (int i = 0; i < numOfState; i++) {
            if (qState_list.get(i).getIs_removed() != 1)
                pos1count++;
        }

        for (int i = 0; i < numOfState; i++) {
            // Removed entries get no card and do not feed the spinner or description.
            if (qState_list.get(i).getIs_removed() == 1)
                continue;
            int id = qState_list.get(i).getId();

            int status1 = qState_list.get(i).getStatus();
            String date = qState_list.get(i).getDate_created();
            String details = qState_list.get(i).getNote();

            // Each visible entry overwrites the spinner and text in turn, so the last non-removed
            // entry is what the editor shows.
            holder.statusSpinner.setSelection(qState_list.get(i).getStatus() - 1);
            holder.descET.setText(details);

            holder.dropDown.setVisibility(View.VISIBLE);
            final CardView layout = (CardView) LayoutInflater.from(context).inflate(R.layout.inflated_view_template_item, holder.inflateContainerLL, false);
            layout.setId(id);

            Drawable background = holder.sb.getBackground();


            // The card first takes the seek bar's solid background colour, or 0 when the
            // background is not a ColorDrawable. The switch below overrides it for statuses 1 to
            // 4.
            int color = 0;
            if (background instanceof ColorDrawable) {
                color = ((ColorDrawable) background).getColor();
            }

            layout.setBackgroundColor(color);
            Button bttnRemoveLine = (Button) layout.findViewById(R.id.removeLine);

            TextView timeTV = (TextView) layout.findViewById(R.id.timeTV);
            final TextView statusTV = (TextView) layout.findViewById(R.id.statusTV);

            timeTV.setText(date);

            switch (status1) {
                case 1:
                    statusTV.setText("לא תקין");
                    layout.setBackgroundColor(Color.RED);
                    break;
                case 2:
                    statusTV.setText("תקין במקום");
                    layout.setBackgroundColor(Color.GREEN);
                    break;
                case 3:
                    statusTV.setText("תקין");
                    layout.setBackgroundColor(Color.GREEN);
                    break;
                case 4:
                    statusTV.setText("לא רלוונטי");
                    layout.setBackgroundColor(Color.YELLOW);
                    break;
            }

            bttnRemoveLine.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(View v) {
                    // Finds the entry by the card's view id, which was set to the entry's id. Only
                    // the flag is set here; the card disappears when the activity refreshes the
                    // list.
                    if(questionModels.get(holder.getAdapterPosition()).getStateModelObject(layout.getId()) != null){
                        questionModels.get(holder.getAdapterPosition()).getStateModelObject(layout.getId()).setIs_removed(1);
                    }

                    ((SelectivCheckReportActivity) context).updateListRecycleView();
                }
            });
            // Cards are added only while the container holds fewer than the number of non-removed
            // entries. Rebinding a holder that already has its cards therefore adds no duplicates.
            if (holder.inflateContainerLL.getChildCount() < pos1count) {
                holder.inflateContainerLL.addView(layout);
                // The history starts collapsed; the drop-down arrow toggles it.
                holder.inflateContainerLL.setVisibility(View.GONE);
            }
        }

        holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));

        // Tapping the seek bar reveals the action buttons without changing the status.
        holder.sb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard((Activity) context);
                holder.containerBttnsCL.setVisibility(View.VISIBLE);
                holder.update.setVisibility(View.VISIBLE);
                holder.cameraBttn.setVisibility(View.VISIBLE);
                holder.addBttn.setVisibility(View.VISIBLE);
            }
        });

        holder.properTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard((Activity) context);
                // Accepts the tap only while the bar sits at the neutral 50 and is not marked not
                // relevant, so a row is not set twice without the add button.
                if (!isAllowedToClick(holder))
                    return;


                holder.unproperTV.setTextColor(Color.BLACK);
                holder.properTV.setTextColor(Color.GREEN);

                holder.properTV.setEnabled(false);
                holder.unproperTV.setEnabled(false);

                holder.sb.setOnSeekBarChangeListener(null);
                holder.sb.setEnabled(false);

                holder.addBttn.setEnabled(true);
                holder.addBttn.setVisibility(View.VISIBLE);

                // The bar's listener was detached just above, so moving it to 100 fires no drag
                // handling.
                holder.sb.setProgress(100);

                holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                holder.containerBttnsCL.setVisibility(View.VISIBLE);
                holder.update.setVisibility(View.VISIBLE);
                holder.cameraBttn.setVisibility(View.VISIBLE);
                holder.addBttn.setVisibility(View.VISIBLE);

                // Status 3 is the plain fine status, shown as full progress and a green label.
                status[0] = 3;

                holder.statusSpinner.setSelection(status[0] - 1);
                questionModels.get(holder.getAdapterPosition()).setStatus(status[0]);

                // -1 asks addState to take a fresh id from the shared counter.
                addState(holder, status[0], -1);
            }
        });


        holder.unproperTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard((Activity) context);
                if (!isAllowedToClick(holder))
                    return;

                holder.unproperTV.setTextColor(Color.RED);
                holder.properTV.setTextColor(Color.BLACK);
                // Progress 0 is the not-fine end of the bar, and status 1 below matches it.
                holder.sb.setProgress(0);

                holder.properTV.setEnabled(false);
                holder.unproperTV.setEnabled(false);

                holder.sb.setOnSeekBarChangeListener(null);
                holder.sb.setEnabled(false);

                holder.addBttn.setEnabled(true);
                holder.addBttn.setVisibility(View.VISIBLE);
                holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                holder.containerBttnsCL.setVisibility(View.VISIBLE);
                holder.update.setVisibility(View.VISIBLE);
                holder.cameraBttn.setVisibility(View.VISIBLE);
                holder.addBttn.setVisibility(View.VISIBLE);

                status[0] = 1;

                holder.statusSpinner.setSelection(status[0] - 1);


                // A not-fine status also opens the update panel so a note can be entered right
                // away.
                if (holder.updateCL.getVisibility() == View.GONE)
                    holder.updateCL.setVisibility(View.VISIBLE);

                questionModels.get(holder.getAdapterPosition()).setStatus(status[0]);

                addState(holder, status[0], -1);
            }
        });


        final SeekBar.OnSeekBarChangeListener onListener = new SeekBar.OnSeekBarChangeListener() {
            // Time of the first middle release, or -1 when none is pending. Two middle releases
            // within 1500 ms mark the row not relevant.
            long tap = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every branch here leaves the background transparent; only an exact value of 50
                // also resets the question text.
                if (i > 50) {
                    holder.sb.setBackgroundColor(Color.TRANSPARENT);
                }
                if (i < 50) {
                    holder.sb.setBackgroundColor(Color.TRANSPARENT);
                }
                if (i < 75 && i > 35) {
                    holder.sb.setBackgroundColor(Color.TRANSPARENT);
                }

                if (i == 50) {
                    holder.sb.setBackgroundColor(Color.TRANSPARENT);
                    holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Release positions decide the status: below 35 gives status 1 and above 75 gives
                // status 3. Strictly between 35 and 75 snaps back to 50 and counts as a tap, and
                // exactly 35 or 75 falls to the last branch.
                if (seekBar.getProgress() < 35) {
                    holder.unproperTV.setTextColor(Color.RED);
                    holder.properTV.setTextColor(Color.BLACK);
                    holder.sb.setProgress(0);

                    holder.properTV.setEnabled(false);
                    holder.unproperTV.setEnabled(false);

                    holder.sb.setOnSeekBarChangeListener(null);
                    holder.sb.setEnabled(false);

                    holder.addBttn.setEnabled(true);
                    holder.addBttn.setVisibility(View.VISIBLE);
                    holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                    holder.containerBttnsCL.setVisibility(View.VISIBLE);
                    holder.update.setVisibility(View.VISIBLE);
                    holder.cameraBttn.setVisibility(View.VISIBLE);
                    holder.addBttn.setVisibility(View.VISIBLE);

                    status[0] = 1;

                    holder.statusSpinner.setSelection(status[0] - 1);


                    if (holder.updateCL.getVisibility() == View.GONE)
                        holder.updateCL.setVisibility(View.VISIBLE);

                    questionModels.get(holder.getAdapterPosition()).setStatus(status[0]);

                    // addState must run before the newest entry is read back below, since it
                    // appends the entry being recorded.
                    addState(holder, status[0], -1);

                    int qID = holder.getAdapterPosition();
                    List<Inspection_Q_State_model> qSModelList = questionModels.get(qID).getStateModelList();
                    int QStateID = qSModelList.get(qSModelList.size() - 1).getId();
                    String descet = qSModelList.get(qSModelList.size() - 1).getNote();
                }

                else if (seekBar.getProgress() > 75) {
                    holder.unproperTV.setTextColor(Color.BLACK);
                    holder.properTV.setTextColor(Color.GREEN);

                    holder.properTV.setEnabled(false);
                    holder.unproperTV.setEnabled(false);

                    holder.sb.setOnSeekBarChangeListener(null);
                    holder.sb.setEnabled(false);

                    holder.addBttn.setEnabled(true);
                    holder.addBttn.setVisibility(View.VISIBLE);

                    holder.sb.setProgress(100);

                    holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                    holder.containerBttnsCL.setVisibility(View.VISIBLE);
                    holder.update.setVisibility(View.VISIBLE);
                    holder.cameraBttn.setVisibility(View.VISIBLE);
                    holder.addBttn.setVisibility(View.VISIBLE);

                    status[0] = 3;

                    holder.statusSpinner.setSelection(status[0] - 1);

                    questionModels.get(holder.getAdapterPosition()).setStatus(status[0]);

                    addState(holder, status[0], -1);
                }
                else if (seekBar.getProgress() > 35 && seekBar.getProgress() < 75) {
                    // Snaps to the middle; this fires onProgressChanged with value 50, which
                    // resets the background and text.
                    holder.sb.setProgress(50);
                    // The first middle release only starts the timer.
                    if (tap < 0)
                        tap = System.currentTimeMillis();
                    else {
                        long diff = System.currentTimeMillis() - tap;
                        // A second release 1500 ms or less after the first sets status 4. A slower
                        // one clears the timer, so the next release starts a new pair.
                        if (diff < 1500) {
                            holder.unproperTV.setTextColor(Color.BLACK);
                            holder.properTV.setTextColor(Color.BLACK);

                            holder.properTV.setEnabled(false);
                            holder.unproperTV.setEnabled(false);

                            holder.sb.setOnSeekBarChangeListener(null);
                            holder.sb.setEnabled(false);

                            // The add button stays hidden for a not-relevant row, matching case 4
                            // of qVisualUpdate.
                            holder.addBttn.setVisibility(View.GONE);

                            holder.containerBttnsCL.setVisibility(View.VISIBLE);
                            holder.update.setVisibility(View.VISIBLE);
                            holder.cameraBttn.setVisibility(View.VISIBLE);

                            holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                            // The yellow background is what isAllowedToClick checks to refuse
                            // label taps on a not-relevant row.
                            holder.sb.setBackgroundColor(Color.YELLOW);

                            status[0] = 4;

                            holder.statusSpinner.setSelection(status[0] - 1);

                            questionModels.get(holder.getAdapterPosition()).setStatus(status[0]);

                            addState(holder, status[0], -1);
                        } else
                            tap = -1;
                    }
                }
                else {
                    // Reached only at exactly 35 or 75: the bar returns to neutral without
                    // recording anything.
                    holder.sb.setProgress(50);
                    holder.addBttn.setVisibility(View.GONE);
                    holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                }
            }
        };

        // Each bind attaches a new listener, so any pending tap time from an earlier bind is
        // dropped.
        holder.sb.setOnSeekBarChangeListener(onListener);

        // Re-enables the labels on every bind; qVisualUpdate above has already run and disabled
        // them if the question has a status, so this overrides that.
        holder.properTV.setEnabled(true);
        holder.unproperTV.setEnabled(true);

        // Toggles the note and spinner panel between shown and gone.
        holder.update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard((Activity) context);
                if (holder.updateCL.getVisibility() == View.GONE)
                    holder.updateCL.setVisibility(View.VISIBLE);
                else
                    holder.updateCL.setVisibility(View.GONE);
            }
        });

        holder.addBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard((Activity) context);
                // Ignored while the update panel is open, so an unsaved edit is not cleared.
                if (holder.updateCL.getVisibility() == View.VISIBLE)
                    return;

                holder.descET.setText("");

                // Reattaches the shared listener that locking removed, making the bar draggable
                // again for a new entry.
                holder.sb.setOnSeekBarChangeListener(onListener);

                holder.properTV.setEnabled(true);
                holder.unproperTV.setEnabled(true);

                // Returns the row to neutral, which is also the state isAllowedToClick requires
                // before the labels accept taps.
                holder.sb.setProgress(50);
                holder.sb.setEnabled(true);
                holder.sb.setBackgroundColor(Color.TRANSPARENT);

                holder.addBttn.setEnabled(false);
                holder.addBttn.setVisibility(View.GONE);

                holder.unproperTV.setTextColor(Color.BLACK);
                holder.properTV.setTextColor(Color.BLACK);

                holder.updateCL.setVisibility(View.GONE);
                holder.update.setVisibility(View.GONE);
                holder.cameraBttn.setVisibility(View.GONE);
            }
        });

        // Shows or hides the list of history cards.
        holder.dropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard((Activity) context);
                if (holder.inflateContainerLL.getVisibility() == View.VISIBLE)
                    holder.inflateContainerLL.setVisibility(View.GONE);
                else
                    holder.inflateContainerLL.setVisibility(View.VISIBLE);
            }
        });

    }
    /**
     * Hides the soft keyboard for whichever view has focus in the activity.
     */
    public static void hideKeyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just  so we can grab a window token from it
        if(view==null){
            // Falls back to a new, unattached view when nothing has focus, so there is still a
            // view to ask for a window token.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Records a new state stamped with the current time and adds a row for it. With q_state_id -1,
     * which every call here passes, both the view id and the model id are count, and count
     * advances afterwards so the next entry gets a new id.
     */
    private void addState(CheckListHolder holder, final int status, int q_state_id) {
        // The view id honours a given q_state_id, but the model entry below is always created with
        // count.
        int id = (q_state_id != -1) ? q_state_id : count;
        // Both the card and the stored entry show this one timestamp string.
        String date = dateInString();
        Inspection_Q_State_model qStateModel = new Inspection_Q_State_model(count, holder.getAdapterPosition(), 0, "", status, 0, date,"");
        // Stores the entry on the question at this holder's current position; the card's view id
        // must match the entry id for removal lookups.
        questionModels.get(holder.getAdapterPosition()).setStateModelObject(qStateModel);
        holder.dropDown.setVisibility(View.VISIBLE);
        // The card is inflated with the container as parent for layout parameters but not attached
        // until addView below.
        final CardView layout = (CardView) LayoutInflater.from(context).inflate(R.layout.inflated_view_template_item, holder.inflateContainerLL, false);
        layout.setId(id);
        Button bttnRemoveLine = (Button) layout.findViewById(R.id.removeLine);

        TextView timeTV = (TextView) layout.findViewById(R.id.timeTV);
        TextView statusTV = (TextView) layout.findViewById(R.id.statusTV);

        timeTV.setText(date);

        // Statuses outside 1 to 4 leave the card's text and colour as the layout defines them.
        switch (status) {
            case 1:
                statusTV.setText("לא תקין");
                layout.setBackgroundColor(Color.RED);
                break;
            case 2:
                statusTV.setText("תקין במקום");
                layout.setBackgroundColor(Color.GREEN);
                break;
            case 3:
                statusTV.setText("תקין");
                layout.setBackgroundColor(Color.GREEN);
                break;
            case 4:
                statusTV.setText("לא רלוונטי");
                layout.setBackgroundColor(Color.YELLOW);
                break;
        }

        // Unlike cards built at bind time, this one is removed from the container at once and the
        // entry is flagged, with no list refresh.
        bttnRemoveLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.inflateContainerLL.removeView(layout);
                if(questionModels.get(holder.getAdapterPosition()).getStateModelObject(layout.getId()) != null) {
                    questionModels.get(holder.getAdapterPosition()).getStateModelObject(layout.getId()).setIs_removed(1);
                }
            }
        });
        holder.inflateContainerLL.addView(layout);
        // Keeps the history collapsed after each new entry; the drop-down arrow opens it.
        holder.inflateContainerLL.setVisibility(View.GONE);
        // The counter only moves when it supplied the id, so explicit ids do not use up counter
        // values.
        if(q_state_id == -1) {
            count += 1;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the views of one question row. Because each position has its own view type, a holder
     * stays with one question for its lifetime.
     */
    class CheckListHolder extends RecyclerView.ViewHolder {

        LinearLayout inflateContainerLL;
        ConstraintLayout containerBttnsCL, updateCL;
        ImageView dropDown, cameraBttn, addBttn;
        SeekBar sb;
        TextView statusTV, properTV, unproperTV;
        Button update, saveBttn;
        Spinner statusSpinner;
        EditText descET;
        CardView cardView;

        CheckListHolder(View itemView) {
            super(itemView);

            containerBttnsCL = (ConstraintLayout) itemView.findViewById(R.id.containerCL);

            inflateContainerLL = (LinearLayout) itemView.findViewById(R.id.inflatedLL);

            sb = (SeekBar) itemView.findViewById(R.id.statusBttn);
            // New rows start in the neutral middle, the only position from which the labels accept
            // taps.
            sb.setProgress(50);
            update = (Button) itemView.findViewById(R.id.updateBttn);
            dropDown = (ImageView) itemView.findViewById(R.id.dropdownBttn);
            addBttn = (ImageView) itemView.findViewById(R.id.addBttn);
            statusTV = (TextView) itemView.findViewById(R.id.statusTV);
            statusTV.setText("");

            cameraBttn = (ImageView) itemView.findViewById(R.id.camBttn);
            saveBttn = (Button) itemView.findViewById(R.id.save);
            descET = (EditText) itemView.findViewById(R.id.descET);
            statusSpinner = (Spinner) itemView.findViewById(R.id.statusSpinner);
            updateCL = (ConstraintLayout) itemView.findViewById(R.id.updateCL);
            properTV = (TextView) itemView.findViewById(R.id.properTV);
            unproperTV = (TextView) itemView.findViewById(R.id.unproperTV);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
        }
    }

    /**
     * Formats the current time as year.month.day hour:minute:second with 24-hour, zero-padded
     * fields, in the default locale and time zone. A new formatter is built on each call.
     */
    private static String dateInString(){
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        return dateFormat.format(date);
    }

    /**
     * Launches the camera with an app-specific output file, but only when some activity can handle
     * the capture intent.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no camera app resolves, nothing happens and no error is shown.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file is exposed through the app's file provider, whose authority is the
                // package name plus .fileprovider; the manifest must declare a matching provider.
                Uri photoURI = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                ((SelectivCheckReportActivity) context).startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }
    }

    /**
     * Creates a uniquely named empty JPEG file in the app's external Pictures folder and records
     * its path in mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = System.currentTimeMillis() + "";
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a generated part between the prefix and suffix so each call gets a
        // new name. If storageDir is null, the file goes to the default temporary directory.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file path
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Allows a label tap only while the bar is at its neutral value of 50 and its background is
     * not the not-relevant yellow. A background that is not a solid colour counts as 0.
     */
    private boolean isAllowedToClick(CheckListHolder holder){
        Drawable background = holder.sb.getBackground();
        int color = 0;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        }
        // Not clickable while marked as not relevant
        return holder.sb.getProgress() == 50 && color != Color.YELLOW;
    }

    /**
     * Opens UpdateReportActivity with the question id, status, state id and text as extras, for a
     * result under request code 10102.
     */
    private void startActivityWithResult(int q_id, int status, String text, int state_id){
        // Start Next Activity
        Intent positionIntent = new Intent(context, UpdateReportActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("q_id", q_id);
        extras.putInt("status", status);
        extras.putInt("state_id", state_id);
        extras.putString("text", text);
        positionIntent.putExtras(extras);
        // Launch the new activity and capture its result
        ((Activity) context).startActivityForResult(positionIntent, 10102);
    }

    /**
     * Finds the question whose id equals qID; since ids are list indexes, this is normally the
     * adapter position. If none matches, nothing changes.
     */
    void updateQStateObj(int qID, int qStatus, int qSModelID, String note) {
        for (int i = 0; i < questionModels.size(); i++) {
            if (questionModels.get(i).getId() == qID) {
                // Status 2 is stored on the question as 3, so both fine statuses restore the same
                // look. The entry itself keeps the exact value, so 2 stays 2 there.
                if(qStatus == 2){
                    questionModels.get(i).setStatus(3);
                }
                else {
                    questionModels.get(i).setStatus(qStatus);
                }
                List<Inspection_Q_State_model> qSModelList = questionModels.get(i).getStateModelList();
                for (int j = 0; j < qSModelList.size(); j++) {
                    // Only the entry with the given id gets the new status and note; others,
                    // including removed ones, are untouched.
                    if (qSModelList.get(j).getId() == qSModelID) {
                        qSModelList.get(j).setStatus(qStatus);
                        qSModelList.get(j).setNote(note);
                    }
                }
                // Stops after the first question with a matching id.
                return;
            }
        }
    }

    /**
     * Puts a row's widgets into the locked look for a status without recording anything, used on
     * bind and after save. Statuses other than 1 to 4 change nothing.
     */
    void qVisualUpdate(CheckListHolder holder, int status) {
        switch (status) {
            case 1: //not fine
                holder.sb.setProgress(0);

                // In this case the bar is moved before its listener is detached, so
                // onProgressChanged runs once with 0 and only clears the background.
                holder.sb.setOnSeekBarChangeListener(null);

                holder.properTV.setEnabled(false);
                holder.unproperTV.setEnabled(false);

                holder.sb.setEnabled(false);
                holder.addBttn.setEnabled(true);

                holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                holder.containerBttnsCL.setVisibility(View.VISIBLE);
                holder.addBttn.setVisibility(View.VISIBLE);

                holder.unproperTV.setTextColor(Color.RED);
                holder.properTV.setTextColor(Color.BLACK);
                break;

            case 2: //Is fine, at location
                // Statuses 2 and 3 produce the same look: full progress, green fine label, add
                // button enabled.
                holder.sb.setOnSeekBarChangeListener(null);

                holder.properTV.setEnabled(false);
                holder.unproperTV.setEnabled(false);

                holder.sb.setEnabled(false);
                holder.addBttn.setEnabled(true);

                holder.sb.setProgress(100);

                holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                holder.containerBttnsCL.setVisibility(View.VISIBLE);
                holder.addBttn.setVisibility(View.VISIBLE);

                holder.unproperTV.setTextColor(Color.BLACK);
                holder.properTV.setTextColor(Color.GREEN);
                break;

            case 3: // is fine
                holder.sb.setOnSeekBarChangeListener(null);

                holder.properTV.setEnabled(false);
                holder.unproperTV.setEnabled(false);

                holder.sb.setEnabled(false);
                holder.addBttn.setEnabled(true);

                holder.sb.setProgress(100);

                holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                holder.containerBttnsCL.setVisibility(View.VISIBLE);
                holder.addBttn.setVisibility(View.VISIBLE);

                holder.unproperTV.setTextColor(Color.BLACK);
                holder.properTV.setTextColor(Color.GREEN);
                break;

            case 4: // not relevant
                holder.sb.setOnSeekBarChangeListener(null);

                holder.properTV.setEnabled(false);
                holder.unproperTV.setEnabled(false);

                holder.sb.setEnabled(false);

                // A not-relevant row hides the add button, so it can only be re-opened through a
                // new bind.
                holder.addBttn.setVisibility(View.GONE);

                holder.unproperTV.setTextColor(Color.BLACK);
                holder.properTV.setTextColor(Color.BLACK);

                holder.containerBttnsCL.setVisibility(View.VISIBLE);

                holder.statusTV.setText(Html.fromHtml(items.get(holder.getAdapterPosition()).getText()));
                // Yellow here is what isAllowedToClick checks, so the labels also stay blocked on
                // this restored row.
                holder.sb.setBackgroundColor(Color.YELLOW);
                break;
        }
    }
}
