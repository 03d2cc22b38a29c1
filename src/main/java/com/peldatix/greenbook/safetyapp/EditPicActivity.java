/*
 * Lets the user mark up a photo with circles and arrows, rotate it, and save the result. onCreate
 * reads an image path from the intent extras, decodes the image, applies its EXIF rotation, fits
 * it to the screen width and paints it into tempBitmap, which imageView shows. The field bitmap
 * keeps the base image without marks. tempBitmap and tempCanvas hold the displayed composite,
 * rebuilt from five parallel lists that store each committed mark's shape, color, size, x and y.
 * Touches and size, shape or color buttons redraw with a live preview, addDraw commits it, undo
 * pops the last mark, and rotation rebuilds the base and drops all marks. Saving writes a JPEG to
 * the public Pictures folder, stores a base64 data URI through PreferencesHelper and finishes with
 * RESULT_OK.
 */
package com.peldatix.greenbook.safetyapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;
import com.peldatix.greenbook.safetyapp.spinners_adapters.CustomSpinnerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Both spinners report to this activity through onItemSelected, which tells them apart by view id.
 */
public class EditPicActivity extends AppCompatActivity implements
        AdapterView.OnItemSelectedListener {
    /**
     * Shows tempBitmap; drawMyIcons also uses its current height to map touch y onto the bitmap.
     */
    ImageView imageView;
    /**
     * Base image after EXIF rotation and screen fitting, with no marks drawn on it; every redraw
     * starts from a copy of it. It stays null when decoding fails, and setRotateTo replaces it
     * with a rotated copy.
     */
    Bitmap bitmap = null;
    /**
     * Three tab buttons: index 0 toggles the size seek bar panel, 1 the rotate panel, and 2 the
     * color row together with the shape strip, as set up by setupVisability and
     * setupDeafultSelectedEditOption.
     */
    ConstraintLayout CL0, CL1, CL2;
    ImageView img0, img1, img2;
    Button saveBttn,
            undoBttn,
            rotateR,
            rotateL;
    Button sizeBttn;
    ConstraintLayout containerCl;
    LinearLayout colorLL;
    ConstraintLayout colectionsActionCl;
    ConstraintLayout sbCL;
    ConstraintLayout drawCL;
    ConstraintLayout showCL, hideCL;
    PreferencesHelper preferencesHelper;

    Button hideShowEditBttn;

    LinearLayout rotateLL;

    int[] drawsBttnImg = new int[]{R.drawable.ic_size, R.drawable.ic_gallery, R.drawable.small_circle};


    /**
     * Icons for the shape spinner; the position it reports is stored in selectedDraw and picks the
     * case in drawMyIcons, so this order must match those cases.
     */
    int[] drawables = new int[]{
            R.drawable.ic_outline_fiber_manual_record_24px,
            R.drawable.ic_outline_arrow_upward_24px,
            R.drawable.ic_outline_arrow_downward_24px,
            R.drawable.ic_outline_arrow_left_24px,
            R.drawable.ic_outline_arrow_forward_24px,
            R.drawable.ic_outline_up_left_24px,
            R.drawable.ic_outline_up_right_24px,
            R.drawable.ic_outline_down_left_24px,
            R.drawable.ic_outline_down_right_24px,
    };
    /**
     * Color resource ids, resolved with getColor at draw time; index 0 to 5 matches the white,
     * black, blue, red, green and yellow buttons and the values kept in selectedColor and
     * drawedColor.
     */
    int[] colors = new int[]{R.color.c_white, R.color.c_black, R.color.c_blue, R.color.c_red, R.color.c_green, R.color.c_yellow};

    int selectedDraw = 0;
    int selectedColor = 0;
    /**
     * One-element array holding the current mark size, set by the seek bar and starting at 30 to
     * match the initial size label.
     */
    int[] sizes = new int[]{30};
    /**
     * Only ever set to 0 in this class, so sizes[selectedSize] always reads sizes[0].
     */
    int selectedSize = 0;
    /**
     * Starts at 1, so the rotate panel is the one shown when onCreate ends with
     * setupDeafultSelectedEditOption.
     */
    int selectedBttn = 1;
    /**
     * Remembers whether the shape strip was visible when the editor was hidden, so showing the
     * editor again can restore it.
     */
    boolean isShapesVisable = false;

    ConstraintLayout CLEditorContainer;
    ImageView circleImg, upArrowImg, downArrowImg, leftArrowImg, rightArrowImg, upLeftImg, upRightImg, downLeftImg, downRightImg;
    ImageView colorWhite, colorBlack, colorBlue, colorRed, colorGreen, colorYellow;
    ImageView addDraw;
    ImageView backBttn;
    ImageView hideImg, rotateImg;

    Canvas tempCanvas;
    /**
     * Composite that is shown and saved; tempCanvas draws into it. The five lists below are
     * parallel: entry i in each describes the same mark, and every add, remove or reset touches
     * all five so the indexes stay aligned.
     */
    Bitmap tempBitmap;
    //icon per drawn item
    List<Integer> drawedIcons = new ArrayList<>();
    //color per drawn item
    List<Integer> drawedColor = new ArrayList<>();
    //size per drawn item
    List<Integer> drawedSize = new ArrayList<>();
    //x axsis per icon
    List<Float> drawedX = new ArrayList<>();
    //y axsis per icon
    List<Float> drawedY = new ArrayList<>();
    /**
     * Its progress becomes sizes[0] and the size label text.
     */
    SeekBar sizeSb;
    ImageView imgTop;
    //Last touched point on the image
    float x;
    /**
     * x and y are in imageView coordinates; drawMyIcons rescales only y to the bitmap height and
     * uses x as given.
     */
    float y;

    /**
     * ClickableViewAccessibility is suppressed because the image's touch listener does not call
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pic);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // On API 23 and up the status bar gets dark icons and the primary color; this and
            // hiding the action bar only happen when the activity has an action bar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary, null));
            }
            supportActionBar.hide();
        }
        imgTop = findViewById(R.id.imageView4);
        sbCL = findViewById(R.id.sbCL);
        drawCL = findViewById(R.id.drawCL);
        colorLL = findViewById(R.id.colorsCL);
        rotateLL = findViewById(R.id.rotateCL);
        rotateImg = findViewById(R.id.rotateImg);
        hideImg = findViewById(R.id.hideImg);
        hideCL = findViewById(R.id.CLHideEdit);
        showCL = findViewById(R.id.CLShowEdit);
        CLEditorContainer = findViewById(R.id.CLEditorContainer);
        hideShowEditBttn = findViewById(R.id.HideShowEdit);
        colectionsActionCl = findViewById(R.id.collectionImgs);

        // Each color button moves the yellow highlight to itself, sets selectedColor to its index
        // in colors and then redraws, so the preview already uses the new color.
        colorWhite = findViewById(R.id.whiteImg);
        colorWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorAction(view);
                selectedColor = 0;
                drawAction();
            }
        });
        colorBlack = findViewById(R.id.blackImg);
        colorBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorAction(view);
                selectedColor = 1;
                drawAction();
            }
        });
        colorBlue = findViewById(R.id.blueImg);
        colorBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorAction(view);
                selectedColor = 2;
                drawAction();
            }
        });
        colorRed = findViewById(R.id.redImg);
        colorRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorAction(view);
                selectedColor = 3;
                drawAction();
            }
        });
        colorGreen = findViewById(R.id.greenImg);
        colorGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorAction(view);
                selectedColor = 4;
                drawAction();
            }
        });
        colorYellow = findViewById(R.id.yellowImg);
        colorYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorAction(view);
                selectedColor = 5;
                drawAction();
            }
        });
        // Each shape button sets selectedDraw to the case it needs in drawMyIcons (0 circle, 1 to
        // 8 arrows) and redraws the preview at the last touch point.
        circleImg = findViewById(R.id.cImg);
        circleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 0;
                drawAction();
            }
        });
        upArrowImg = findViewById(R.id.tImg);
        upArrowImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 1;
                drawAction();
            }
        });
        downArrowImg = findViewById(R.id.bImg);
        downArrowImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 2;
                drawAction();
            }
        });
        leftArrowImg = findViewById(R.id.lImg);
        leftArrowImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 3;
                drawAction();
            }
        });
        rightArrowImg = findViewById(R.id.rImg);
        rightArrowImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 4;
                drawAction();
            }
        });
        upLeftImg = findViewById(R.id.ltImg);
        upLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 5;
                drawAction();
            }
        });
        upRightImg = findViewById(R.id.rtImg);
        upRightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 6;
                drawAction();
            }
        });
        downLeftImg = findViewById(R.id.lbImg);
        downLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 7;
                drawAction();
            }
        });
        downRightImg = findViewById(R.id.rbImg);
        downRightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedDraw = 8;
                drawAction();
            }
        });
        addDraw = findViewById(R.id.addDrawImg);

        saveBttn = findViewById(R.id.saveBttn);
        CL0 = findViewById(R.id.CLindex0);
        CL1 = findViewById(R.id.CLindex1);
        CL2 = findViewById(R.id.CLindex2);
        img0 = findViewById(R.id.imgIndex0);
        img1 = findViewById(R.id.imgIndex1);
        img2 = findViewById(R.id.imgIndex2);
        imageView = findViewById(R.id.imageView);
        rotateR = findViewById(R.id.rotateR);
        rotateL = findViewById(R.id.rotateL);
        containerCl = findViewById(R.id.containerCL);
        undoBttn = findViewById(R.id.removeLastBttn);
        sizeBttn = findViewById(R.id.sizeBttn);
        sizeSb = findViewById(R.id.sizeSb);
        backBttn = findViewById(R.id.backButtonImg);
        sizeBttn.setText(String.valueOf(30));
        // Must exist before any save or back action, which all write the image string through it.
        preferencesHelper = new PreferencesHelper(this);
        //Path of the image to edit and whether it came from the gallery
        Bundle extras = getIntent().getExtras();
        // Without extras, file stays null and fromGallery stays 0.
        File file = null;
        int fromGallery = 0;
        if (extras != null) {
            // Key "data" holds the image path.
            file = new File(extras.getString("data"));
            fromGallery = extras.getInt("fromGallery");
        }

        //Seting up the drop down options (select drawer and color)
        Spinner spinner = findViewById(R.id.selectorSpinner);
        spinner.setOnItemSelectedListener(this);
        // Both spinners use this activity as their listener and a CustomSpinnerAdapter over
        // resource id arrays.
        spinner.setAdapter(new CustomSpinnerAdapter(getApplicationContext(), drawables));
        Spinner colorSpinner = findViewById(R.id.colorSpinner);
        colorSpinner.setOnItemSelectedListener(this);
        colorSpinner.setAdapter(new CustomSpinnerAdapter(getApplicationContext(), colors));
        // If decoding fails, bitmap stays null. The setup below is then skipped, tempBitmap stays
        // null, touches and shape changes draw nothing, and saving stores an empty string.
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.fromFile(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        {
            // Default 1 is the EXIF value for normal orientation, so a failed EXIF read leaves the
            // image unrotated.
            int orientation = 1;
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException e) {
                e.printStackTrace();
            }


            if (bitmap != null) {
                Matrix matrix = new Matrix();
                // Only 90, 180 and 270 degree tags change the matrix; mirrored, transposed and
                // undefined tags leave it as identity, so the copy below keeps the image as it is.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:

                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                }
                //Rotate bitmap accourdingly
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                //Witdh of devise screen
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Screen width in pixels; both landscape and portrait images are scaled to this
                // width.
                int width = size.x;
                //Calculat the screen fit hight by ratio
                double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                int height = (int) (width / ratio);

                if (bitmap.getWidth() > bitmap.getHeight()) {
                    // Landscape images are fitted to the screen width as well, keeping their
                    // aspect ratio. Example: a 4000x3000 image on a 1080 px wide screen has ratio
                    // 1.333, giving a 1080x810 bitmap.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                } else if (bitmap.getWidth() < bitmap.getHeight()) {
                    // Portrait images get the same fit: a 3000x4000 image has ratio 0.75, so on a
                    // 1080 px wide screen it becomes 1080x1440. Square images match neither branch
                    // and keep their decoded size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }
                // RGB_565 has no alpha channel; the composite is the same size as the base so
                // canvas coordinates match base pixels.
                tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                tempCanvas = new Canvas(tempBitmap);
                //Painting the background
                Drawable background = imageView.getBackground();
                if (background != null) {
                    background.draw(tempCanvas);
                } else {
                    tempCanvas.drawColor(Color.GRAY);
                }
                tempCanvas.drawBitmap(bitmap, 0, 0, null);


                // Shows the composite before any mark is drawn; later redraws replace it.
                imageView.setImageBitmap(tempBitmap);

                // A fromGallery value of 0 deletes the source file once it has been decoded, so
                // after that the image only lives in memory until it is saved. No file is deleted
                // when decoding failed.
                if (fromGallery == 0) {
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            Log.i("FILE", "file Deleted :");
                        } else {
                            Log.i("FILE", "file not Deleted :");

                        }
                    }
                }
            }
        }

        // Every touch event records the point and redraws the preview there; returning false
        // leaves the event unconsumed.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                x = motionEvent.getX();
                y = motionEvent.getY();
                drawAction();
                return false;
            }
        });

        // Left and the rotate icon turn the image 90 degrees counterclockwise, right turns it
        // clockwise; either way setRotateTo drops all committed marks.
        rotateL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRotateTo(-90);
            }
        });

        rotateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRotateTo(-90);
            }
        });
        rotateR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRotateTo(90);
            }
        });
        // Tapping tab 0 while its panel is hidden opens it through the default layout; tapping it
        // while open goes through setupVisability, which closes it again.
        CL0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedBttn = 0;
                updateBgBttns(selectedBttn);
                if (sbCL.getVisibility() != View.VISIBLE) {
                    setupDeafultSelectedEditOption(selectedBttn);
                } else {
                    setupVisability(selectedBttn);
                }
            }
        });
        // Same pattern for tab 1, keyed on the rotate panel's visibility.
        CL1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedBttn = 1;
                updateBgBttns(selectedBttn);
                if (rotateLL.getVisibility() != View.VISIBLE
                        ) {
                    setupDeafultSelectedEditOption(selectedBttn);
                } else {
                    setupVisability(selectedBttn);
                }
            }
        });
        // Same pattern for tab 2, keyed on the color row's visibility.
        CL2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedBttn = 2;
                updateBgBttns(selectedBttn);

                if (colorLL.getVisibility() != View.VISIBLE) {
                    setupDeafultSelectedEditOption(selectedBttn);
                } else {
                    setupVisability(selectedBttn);
                }
            }
        });
        // showCL and hideCL swap visibility with each other; hiding saves the shape strip's state
        // in isShapesVisable before hiding it, so showing can bring it back.
        showCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CLEditorContainer.setVisibility(View.VISIBLE);
                if (isShapesVisable) {
                    drawCL.setVisibility(View.VISIBLE);
                }

                hideCL.setVisibility(View.VISIBLE);
                showCL.setVisibility(View.GONE);

            }
        });
        hideCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CLEditorContainer.setVisibility(View.GONE);
                isShapesVisable = drawCL.getVisibility() == View.VISIBLE;
                drawCL.setVisibility(View.GONE);
                hideCL.setVisibility(View.GONE);
                showCL.setVisibility(View.VISIBLE);
                //hide Edit opt.
            }
        });
        // Toggles the editor container the same way as the showCL and hideCL pair, and also
        // changes this button's label to match the new state.
        hideShowEditBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CLEditorContainer.getVisibility() == View.VISIBLE) {
                    CLEditorContainer.setVisibility(View.GONE);
                    isShapesVisable = drawCL.getVisibility() == View.VISIBLE;
                    drawCL.setVisibility(View.GONE);
                    hideShowEditBttn.setText("\u05e2\u05e8\u05d9\u05db\u05d4");
                } else {
                    CLEditorContainer.setVisibility(View.VISIBLE);
                    if (isShapesVisable) {
                        drawCL.setVisibility(View.VISIBLE);
                    }
                    hideShowEditBttn.setText("\u05d4\u05e1\u05ea\u05e8 \u05e2\u05e8\u05d9\u05db\u05d4");
                }
            }
        });
        // Commits the current shape at the last touch point: it draws onto the current composite,
        // over the preview already there, then appends to all five lists in one step. The stroke
        // here is a fixed 13 px, while redraws from the lists use 12 + size * 0.1, for example 15
        // px at size 30.
        addDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No image was loaded, so there is no canvas to draw on.
                if (tempCanvas == null) {
                    return;
                }
                int[] imageLocation = new int[2];
                imageView.getLocationOnScreen(imageLocation);
                Paint paint = new Paint();

                paint.setColor(getResources().getColor(colors[selectedColor]));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(13);
                paint.setAntiAlias(true);
                drawMyIcons(x, y, sizes[0], selectedDraw, paint);

                imageView.setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));

                drawedColor.add(selectedColor);
                drawedIcons.add(selectedDraw);
                drawedSize.add(sizes[0]);
                drawedX.add(x);
                drawedY.add(y);

            }
        });
        undoBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                undoAction();
            }
        });
        // Hides the tab bar and the shape strip; setupVisability makes the tab bar visible again
        // on the next tab tap.
        hideImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colectionsActionCl.setVisibility(View.GONE);
                drawCL.setVisibility(View.GONE);
            }
        });
        sizeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Leaving by back stores an empty image string but still reports RESULT_OK.
        backBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferencesHelper.setImageBitmap("");
                setResult(RESULT_OK);
                finish();
            }
        });
        // Each progress change updates the label and the size and redraws, so the preview tracks
        // the slider. At progress 0 a circle still gets radius 8, from 5 * 0 + 8.
        sizeSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                sizeBttn.setText(i + "");
                sizes[0] = i;
                drawAction();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Saves tempBitmap as it appears on screen, including an uncommitted preview mark. The
        // image is written twice, as a JPEG file and as a base64 string, both at quality 70. With
        // no image loaded it stores an empty string instead.
        saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Saving the image file and storing its data in the preferences helper
                if (tempBitmap != null) {
                    SaveImage(tempBitmap);
                    String imageAsString = BitMapToString(tempBitmap);
                    preferencesHelper.setImageBitmap("data:image/jpeg;base64," + imageAsString);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    preferencesHelper.setImageBitmap("");
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // Opens the panel for the initial tab, which is 1 (rotate).
        setupDeafultSelectedEditOption(selectedBttn);
    }

    /**
     * Rebuilds the whole overlay from the untouched base bitmap. It draws every committed shape
     * first and then a preview of the current shape at the last touch point. The preview is not
     * stored, so the next call replaces it. Any touch, shape, color or size change calls this.
     * Does nothing when no image could be loaded.
     */
    void drawAction() {
        if (bitmap == null) {
            return;
        }
        // A new bitmap on each call discards the previous preview; only the committed marks are
        // drawn again below.
        tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
        tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawBitmap(bitmap, 0, 0, null);

        imageView.setImageBitmap(tempBitmap);

        int[] imageLocation = new int[2];
        imageView.getLocationOnScreen(imageLocation);
        Paint paint = new Paint();

        paint.setColor(getResources().getColor(colors[selectedColor]));
        paint.setStyle(Paint.Style.STROKE);
        // Preview stroke grows with size: size 30 gives 12 + 3 = 15 px.
        paint.setStrokeWidth(12 + sizes[0] * 0.1f);
        paint.setAntiAlias(true);
        // Each committed mark gets its own paint built from its stored color and size, so later
        // color or size changes do not alter it.
        for (int i = 0; i < drawedIcons.size(); i++) {
            Paint imgPaint = new Paint();
            imgPaint.setColor(getResources().getColor(colors[drawedColor.get(i)]));
            imgPaint.setStyle(Paint.Style.STROKE);
            imgPaint.setStrokeWidth(12 + drawedSize.get(i) * 0.1f);
            imgPaint.setAntiAlias(true);
            drawMyIcons(drawedX.get(i), drawedY.get(i), drawedSize.get(i), drawedIcons.get(i), imgPaint);
        }
        // The preview is drawn last, so it sits on top of the committed marks.
        drawMyIcons(x, y, sizes[selectedSize], selectedDraw, paint);
        imageView.setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));
    }

    /**
     * Shows which tab is selected: that tab grows to 80 dp with the selected background and the
     * other two shrink to 50 dp. On a density of 2.0 that is 160 px and 100 px.
     */
    void updateBgBttns(int num) {
        int layoutWidth = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                80,
                getResources().getDisplayMetrics()));
        int greyLayoutWidth = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50,
                getResources().getDisplayMetrics()));
        ConstraintLayout.LayoutParams cparams;
        switch (num % 3) {
            case 0:
                cparams = (ConstraintLayout.LayoutParams) CL0.getLayoutParams();
                cparams.height = layoutWidth;
                cparams.width = layoutWidth;
                CL0.setLayoutParams(cparams);
                CL0.setBackgroundResource(R.drawable.selected_circle);

                cparams = (ConstraintLayout.LayoutParams) CL1.getLayoutParams();
                cparams.height = greyLayoutWidth;
                cparams.width = greyLayoutWidth;
                CL1.setLayoutParams(cparams);
                CL1.setBackgroundResource(R.drawable.unselected_circle);

                cparams = (ConstraintLayout.LayoutParams) CL2.getLayoutParams();
                cparams.height = greyLayoutWidth;
                cparams.width = greyLayoutWidth;
                CL2.setLayoutParams(cparams);
                CL2.setBackgroundResource(R.drawable.unselected_circle);
                break;
            case 1:
                cparams = (ConstraintLayout.LayoutParams) CL1.getLayoutParams();
                cparams.height = layoutWidth;
                cparams.width = layoutWidth;
                CL1.setLayoutParams(cparams);
                CL1.setBackgroundResource(R.drawable.selected_circle);

                cparams = (ConstraintLayout.LayoutParams) CL0.getLayoutParams();
                cparams.height = greyLayoutWidth;
                cparams.width = greyLayoutWidth;
                CL0.setLayoutParams(cparams);
                CL0.setBackgroundResource(R.drawable.unselected_circle);


                cparams = (ConstraintLayout.LayoutParams) CL2.getLayoutParams();
                cparams.height = greyLayoutWidth;
                cparams.width = greyLayoutWidth;
                CL2.setLayoutParams(cparams);
                CL2.setBackgroundResource(R.drawable.unselected_circle);
                break;
            case 2:
                cparams = (ConstraintLayout.LayoutParams) CL2.getLayoutParams();
                cparams.height = layoutWidth;
                cparams.width = layoutWidth;
                CL2.setLayoutParams(cparams);
                CL2.setBackgroundResource(R.drawable.selected_circle);

                cparams = (ConstraintLayout.LayoutParams) CL0.getLayoutParams();
                cparams.height = greyLayoutWidth;
                cparams.width = greyLayoutWidth;
                CL0.setLayoutParams(cparams);
                CL0.setBackgroundResource(R.drawable.unselected_circle);

                cparams = (ConstraintLayout.LayoutParams) CL1.getLayoutParams();
                cparams.height = greyLayoutWidth;
                cparams.width = greyLayoutWidth;
                CL1.setLayoutParams(cparams);
                CL1.setBackgroundResource(R.drawable.unselected_circle);
                break;
        }
    }

    /**
     * Toggles the chosen tab's panel and hides the other panels. For tab 2 the color row and shape
     * strip open and close together. It also makes the tab bar visible, undoing hideImg.
     */
    void setupVisability(int option) {
        colectionsActionCl.setVisibility(View.VISIBLE);
        switch (option % 3) {
            case 0:
                if (sbCL.getVisibility() == View.GONE) {
                    sbCL.setVisibility(View.VISIBLE);
                } else {
                    sbCL.setVisibility(View.GONE);
                }
                rotateLL.setVisibility(View.GONE);
                colorLL.setVisibility(View.GONE);
                drawCL.setVisibility(View.GONE);//not need it showen


                break;
            case 1:
                if (rotateLL.getVisibility() == View.GONE) {
                    rotateLL.setVisibility(View.VISIBLE);
                } else {
                    rotateLL.setVisibility(View.GONE);
                }
                colorLL.setVisibility(View.GONE);
                drawCL.setVisibility(View.GONE);//not need it showen
                sbCL.setVisibility(View.GONE);
                break;
            case 2:
                if (colorLL.getVisibility() == View.GONE) {
                    colorLL.setVisibility(View.VISIBLE);
                    drawCL.setVisibility(View.VISIBLE);
                } else {
                    colorLL.setVisibility(View.GONE);
                    drawCL.setVisibility(View.GONE);
                }
                rotateLL.setVisibility(View.GONE);
                sbCL.setVisibility(View.GONE);
                break;
        }
    }
        /**
         * Opens the chosen tab's panel unconditionally and hides the others; unlike
         * setupVisability it leaves the tab bar's visibility alone.
         */
        void  setupDeafultSelectedEditOption(int bttnNum){
            switch (bttnNum % 3) {
                case 0:
                    sbCL.setVisibility(View.VISIBLE);
                    rotateLL.setVisibility(View.GONE);
                    colorLL.setVisibility(View.GONE);
                    drawCL.setVisibility(View.GONE);//not need it shown

                    break;
                case 1:
                    rotateLL.setVisibility(View.GONE);

                    // The rotate panel ends up visible; the earlier GONE has no lasting effect.
                    rotateLL.setVisibility(View.VISIBLE);

                    colorLL.setVisibility(View.GONE);
                    drawCL.setVisibility(View.GONE);//not need it shown
                    sbCL.setVisibility(View.GONE);
                    break;
                case 2:
                    colorLL.setVisibility(View.VISIBLE);
                    drawCL.setVisibility(View.VISIBLE);
                    rotateLL.setVisibility(View.GONE);
                    sbCL.setVisibility(View.GONE);
                    break;
            }
        }
        //Top Bar Save Icon
        @Override
        public boolean onCreateOptionsMenu (Menu menu){
            getMenuInflater().inflate(R.menu.save_item, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected (MenuItem item){
            // Same save path as saveBttn: JPEG file, data URI in preferences, RESULT_OK.
            if (item.getItemId() == R.id.SavedBttn) {
                if (tempBitmap != null) {
                    SaveImage(tempBitmap);
                    String imageAsString = BitMapToString(tempBitmap);
                    preferencesHelper.setImageBitmap("data:image/jpeg;base64," + imageAsString);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    preferencesHelper.setImageBitmap("");
                    setResult(RESULT_OK);
                    finish();
                }
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Renders a drawable resource into an ARGB_8888 bitmap at its intrinsic size. Below
         * Lollipop the drawable is wrapped and mutated first. A drawable with no intrinsic size
         * reports -1, which createBitmap rejects.
         */
        public static Bitmap getBitmapFromVectorDrawable (Context context,int drawableId){
            Drawable drawable = ContextCompat.getDrawable(context, drawableId);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = DrawableCompat.wrap(drawable).mutate();

            }

            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }
        /**
         * Scales the image about the pivot (xMove, yMove) with filtering; a scale of -1 and 1
         * mirrors it horizontally.
         */
        private Bitmap flip (Bitmap src,Float left, Float right, Float xMove, Float yMove){
            Matrix matrix = new Matrix();
            matrix.postScale(left, right, xMove, yMove);

            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }
        /**
         * Besides returning the rotated copy, this also replaces tempBitmap with it.
         */
        private Bitmap rotate (Bitmap bitmap,int degrees){
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);

            tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            return tempBitmap;
        }

        @Override
        public void onItemSelected (AdapterView < ? > adapterView, View view,int i, long l){
            switch (adapterView.getId()) {
                case R.id.selectorSpinner:
                    selectedDraw = i;
                    break;
                case R.id.colorSpinner:
                    selectedColor = i;
                    break;
            }

    }
    /**
     * Writes the image as a JPEG into safety_images under the public Pictures folder, then asks
     * the media scanner to index it. Write errors are only printed, and the scan is requested
     * either way.
     */
    private void SaveImage(Bitmap finalBitmap){
        //Creating folder incase there isn't one and creating file inside it
        String ex_store = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File(ex_store + "/safety_images");
        myDir.mkdirs();

        Random generator = new Random();
        int n = 10000;
        // nextInt(10000) gives 0 to 9999, so names run from Safety-0.jpg to Safety-9999.jpg, and a
        // repeated number overwrites the earlier file.
        n = generator.nextInt(n);
        String fname = "Safety-" + n + ".jpg";
        File file = new File(myDir, fname);
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.flush();
            out.close();
        } catch (
                Exception e) {
            e.printStackTrace();
        }
        // The scan result is only logged.
        MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }

        @Override
        public void onNothingSelected (AdapterView < ? > adapterView){
            selectedDraw = 0;
            selectedColor = 0;
            selectedSize = 0;
    }

    //Color Button Action
    void colorAction(View view){
        GradientDrawable whiteDrawable;
        GradientDrawable blackDrawable;
        GradientDrawable blueDrawable;
        GradientDrawable redDrawable;
        GradientDrawable greenDrawable;
        GradientDrawable yellowDrawable;
        whiteDrawable = (GradientDrawable) (colorWhite.getBackground());
        blackDrawable = (GradientDrawable) (colorBlack.getBackground());
        blueDrawable = (GradientDrawable) (colorBlue.getBackground());
        redDrawable = (GradientDrawable) (colorRed.getBackground());
        greenDrawable = (GradientDrawable) (colorGreen.getBackground());
        yellowDrawable = (GradientDrawable) (colorYellow.getBackground());
        whiteDrawable.setStroke(3, Color.BLACK);
        blackDrawable.setStroke(3, Color.BLACK);
        blueDrawable.setStroke(3, Color.BLACK);
        redDrawable.setStroke(3, Color.BLACK);
        greenDrawable.setStroke(3, Color.BLACK);
        yellowDrawable.setStroke(3, Color.BLACK);
        GradientDrawable d;
        d = (GradientDrawable) (view.getBackground());
        d.setStroke(3, Color.YELLOW);
    }

    /**
     * Draws one mark onto tempCanvas. The touched point is the circle center or the arrow tip, and
     * lengths scale with 5 * size. It needs tempCanvas set and imageView laid out with a nonzero
     * height.
     */
    void drawMyIcons(float x,float y,int size, int selectedDraw, Paint paint) {
        //Scale the touched y from the view height to the canvas height
        float drawY = (int) ((y * 100) / imageView.getHeight() * tempCanvas.getHeight() / 100);

        switch (selectedDraw) {
            case 0:
                // Radius 5 * size + 8, so size 30 gives a 158 px circle.
                tempCanvas.drawCircle(x, drawY, 5 * size + 8, paint);

                break;
            // Up arrow: two head strokes run down-left and down-right from the tip, and the shaft
            // runs from 3 px above the tip down to 10 * size below it. At size 30 the shaft is
            // about 300 px and each head stroke is 150 px along each axis.
            case 1:
                tempCanvas.drawLine(x, drawY, x - 5 * size, drawY + 5 * size, paint);
                tempCanvas.drawLine(x, drawY - 3, x, drawY + 5 * 2 * size, paint);
                tempCanvas.drawLine(x, drawY, x + 5 * size, drawY + 5 * size, paint);

                break;
            // Down arrow: the same shape mirrored vertically, with the shaft above the tip.
            case 2:
                tempCanvas.drawLine(x, drawY, x - 5 * size, drawY - 5 * size, paint);
                tempCanvas.drawLine(x, drawY - 5 * 2 * size, x, drawY + 3, paint);
                tempCanvas.drawLine(x, drawY, x + 5 * size, drawY - 5 * size, paint);
                break;

            // Left arrow: the head opens to the right of the tip, and the shaft runs right from 3
            // px left of it.
            case 3:
                tempCanvas.drawLine(x, drawY, x + 5 * size, drawY + 5 * size, paint);
                tempCanvas.drawLine(x - 3, drawY, x + 5 * 2 * size, drawY, paint);
                tempCanvas.drawLine(x, drawY, x + 5 * size, drawY - 5 * size, paint);
                break;

            // Right arrow: the head opens to the left, and the shaft ends 3 px before the tip.
            case 4:
                tempCanvas.drawLine(x - 5 * size, drawY + 5 * size, x, drawY, paint);
                tempCanvas.drawLine(x - 5 * 2 * size, drawY, x - 3, drawY, paint);
                tempCanvas.drawLine(x - 5 * size, drawY - 5 * size, x, drawY, paint);
                break;
            // Up-left arrow: the head strokes run right and down from the tip, and the shaft runs
            // diagonally to the lower right.
            case 5:
                tempCanvas.drawLine(x, drawY, x + 5 * size, drawY, paint);
                tempCanvas.drawLine(x, drawY - 3, x + 5 * 2 * size, drawY + 5 * 2 * size, paint);
                tempCanvas.drawLine(x, drawY, x, drawY + 5 * size, paint);
                break;
            // Up-right arrow: the head strokes run left and down, and the shaft comes in from the
            // lower left.
            case 6:
                tempCanvas.drawLine(x - 5 * size, drawY, x, drawY, paint);
                tempCanvas.drawLine(x - (5 * 2 * size), drawY + (5 * 2 * size), x - 3, drawY, paint);
                tempCanvas.drawLine(x, drawY + 5 * size, x, drawY, paint);
                break;
            // Down-left arrow: the head strokes run up and right, and the shaft runs to the upper
            // right.
            case 7:
                tempCanvas.drawLine(x, drawY, x, drawY - 5 * size, paint);
                tempCanvas.drawLine(x + 3, drawY, x + 5 * 2 * size, drawY - 5 * 2 * size, paint);
                tempCanvas.drawLine(x, drawY, x + 5 * size, drawY, paint);
                break;
            // Down-right arrow: the head strokes run up and left, and the shaft runs to the upper
            // left.
            case 8:
                tempCanvas.drawLine(x, drawY, x, drawY - 5 * size, paint);
                tempCanvas.drawLine(x + 3, drawY, x - 5 * 2 * size, drawY - 5 * 2 * size, paint);
                tempCanvas.drawLine(x, drawY, x - 5 * size, drawY, paint);
                break;

            // Values outside 0 to 8 end up here; the shown callers only pass 0 to 8.
            default:
                tempCanvas.drawCircle(x, drawY, 5 * size + (selectedSize * 2), paint);

                break;

        }
    }

    /**
     * Rotates the base image and rebuilds the composite from it alone. The rotated image is not
     * refitted to the screen, so a 1080x1440 base becomes 1440x1080. The guard on tempBitmap means
     * an image was loaded.
     */
    void setRotateTo(int rotation) {
        if (tempBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawBitmap(bitmap, 0, 0, null);

            imageView.setImageBitmap(tempBitmap);

            // Marks are dropped because their stored coordinates refer to the old orientation.
            drawedIcons = new ArrayList<>();
            drawedColor = new ArrayList<>();
            drawedSize = new ArrayList<>();
            drawedX = new ArrayList<>();
            drawedY = new ArrayList<>();
        }
    }

    /**
     * Rebuilds the composite from the base, removes the newest entry from all five lists and
     * redraws the rest. The live preview is not redrawn, so it disappears until the next touch or
     * option change. Does nothing when no mark is committed.
     */
    void undoAction() {
        // The lists are parallel, so one list's size stands for all five.
        if(drawedColor.size()>0){
            tempBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
            tempCanvas = new Canvas(tempBitmap);
            tempCanvas.drawBitmap(bitmap, 0, 0, null);
            imageView.setImageBitmap(tempBitmap);
            drawedColor.remove(drawedColor.size()-1);
            drawedIcons.remove(drawedIcons.size()-1);
            drawedSize.remove(drawedSize.size()-1);
            drawedX.remove(drawedX.size()-1);
            drawedY.remove(drawedY.size()-1);
            for (int i = 0; i < drawedIcons.size(); i++) {
                Paint imgPaint = new Paint();
                imgPaint.setColor(getResources().getColor(colors[drawedColor.get(i)]));
                imgPaint.setStyle(Paint.Style.STROKE);
                imgPaint.setStrokeWidth(12 + drawedSize.get(i) * 0.1f);
                imgPaint.setAntiAlias(true);
                drawMyIcons(drawedX.get(i), drawedY.get(i), drawedSize.get(i), drawedIcons.get(i), imgPaint);
            }
        }
    }

/**
 * Encodes the bitmap as JPEG at quality 70 and then base64; the DEFAULT flags add line breaks to
 * the output. The callers add the data:image/jpeg;base64, prefix.
 */
public String BitMapToString(Bitmap bitmap){
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
    byte [] b=baos.toByteArray();
    return Base64.encodeToString(b, Base64.DEFAULT);
}
/**
 * Reverses BitMapToString for a bare base64 string: decodes the bytes and then the image. It
 * returns null if an exception is thrown, and decodeByteArray itself returns null when the bytes
 * are not an image.
 */
public Bitmap StringToBitMap(String encodedString) {
    try {
        byte [] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
        Bitmap bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        return bitmap;
    } catch(Exception e) {
        e.getMessage();
        return null;
    }
}
}
