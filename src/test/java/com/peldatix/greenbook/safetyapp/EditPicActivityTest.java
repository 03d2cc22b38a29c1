/*
 * Checks the photo editor with native graphics. A real JPEG is written to disk, its path is passed
 * in the launch intent, and the editor is laid out on screen. Touch events and button clicks then
 * draw on it, and pixels are read back from the working bitmap and the base bitmap. The
 * DecodingMedia shadow makes MediaStore decoding real, so the editor gets the photo's actual size
 * and pixels.
 */
package com.peldatix.greenbook.safetyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditPicActivityTest.DecodingMedia.class)
public class EditPicActivityTest extends AppTestBase {

    /** Decodes the photo as the platform does, where Robolectric hands back a blank 100x100 bitmap. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            return reflector(Media.class).getBitmap(resolver, uri);
        }

        @ForType(MediaStore.Images.Media.class)
        interface Media {
            @Static
            @Direct
            Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
        }
    }

    /**
     * Passes the photo's path under "data" with fromGallery 0. It makes the editor visible so its
     * views are measured, then waits for the image view to have a height, because touch points are
     * mapped through that height.
     */
    private EditPicActivity open(File photo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPicActivity.class);
        intent.putExtra("data", photo.getAbsolutePath());
        intent.putExtra("fromGallery", 0);
        EditPicActivity editor = Robolectric.buildActivity(EditPicActivity.class, intent).setup().visible().get();
        waitFor(() -> editor.imageView.getHeight() > 0);
        return editor;
    }

    /**
     * Sends only an ACTION_DOWN at view coordinates (x, y). The tests rely on this single event to
     * place the shape that addDraw commits.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void shapeIsDrawnCommittedUndoneAndTheSavedPhotoGoesToPreferences() throws Exception {
        EditPicActivity editor = open(jpeg(Robolectric.setupActivity(android.app.Activity.class), 300, 400));
        editor.findViewById(R.id.redImg).performClick();
        editor.sizeSb.setProgress(5);
        float y = editor.imageView.getHeight() / 2f;
        touch(editor.imageView, 50, y);
        editor.addDraw.performClick();
        assertEquals(1, editor.drawedIcons.size());
        // A circle of radius 5 * 5 + 8 around the touch point, in red, on a copy of the photo.
        int drawY = (int) ((y * 100) / editor.imageView.getHeight() * editor.tempBitmap.getHeight() / 100);
        // 50 + 5 * 5 + 8 = 83 is the rightmost point of the circle on the touch row. The red shows
        // on tempBitmap, while bitmap keeps its own colour there.
        int ringX = 50 + 5 * 5 + 8;
        int drawn = editor.tempBitmap.getPixel(ringX, drawY);
        assertTrue(Color.red(drawn) > 150 && Color.green(drawn) < 100);
        assertNotEquals(drawn, editor.bitmap.getPixel(ringX, drawY));

        editor.undoBttn.performClick();
        assertEquals(0, editor.drawedIcons.size());
        assertNotEquals(drawn, editor.tempBitmap.getPixel(ringX, drawY));

        editor.addDraw.performClick();
        // Keeps the reference so that rotation can be seen as a new bitmap object. Rotation also
        // leaves no committed shapes.
        android.graphics.Bitmap unrotated = editor.bitmap;
        editor.rotateR.performClick();
        assertNotEquals(unrotated, editor.bitmap);
        assertEquals(0, editor.drawedIcons.size());

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "safety_images");
        // Counts the files already in the shared safety_images folder, or 0 if it does not exist
        // yet. This lets files left by earlier runs coexist with the check for exactly one new
        // file.
        int before = folder.exists() ? folder.list().length : 0;
        editor.saveBttn.performClick();
        assertTrue(editor.isFinishing());
        assertEquals(before + 1, folder.list().length);
        assertTrue(new PreferencesHelper(editor).getImageBitmap().startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void photoThatCannotBeDecodedDrawsNothingAndSavesNoImage() throws Exception {
        // An empty file with a .jpg name cannot be decoded. Committing a shape then adds nothing,
        // and saving still finishes but stores an empty image string.
        File notAPhoto = File.createTempFile("broken", ".jpg");
        EditPicActivity editor = open(notAPhoto);
        touch(editor.imageView, 50, 50);
        editor.sizeSb.setProgress(5);
        editor.findViewById(R.id.redImg).performClick();
        editor.addDraw.performClick();
        assertEquals(0, editor.drawedIcons.size());
        editor.saveBttn.performClick();
        assertTrue(editor.isFinishing());
        assertEquals("", new PreferencesHelper(editor).getImageBitmap());
    }

    @Test
    public void panelsHideAndShowAndTheCameraFileIsDeleted() throws Exception {
        File photo = jpeg(Robolectric.setupActivity(android.app.Activity.class), 400, 300);
        EditPicActivity editor = open(photo);
        // With fromGallery 0, the file handed to the editor is gone once it has opened.
        assertFalse(photo.exists());
        // A landscape photo keeps its 4:3 shape, fitted to the screen width.
        assertEquals(editor.imageView.getWidth(), editor.bitmap.getWidth());
        assertEquals(editor.bitmap.getWidth() * 3 / 4, editor.bitmap.getHeight());
        assertEquals(View.VISIBLE, editor.rotateLL.getVisibility());
        // CL2 switches the lower panel from rotation to colours. hideCL and showCL then toggle the
        // whole editor container, and showing it again brings back the draw panel.
        editor.CL2.performClick();
        assertEquals(View.VISIBLE, editor.colorLL.getVisibility());
        assertEquals(View.GONE, editor.rotateLL.getVisibility());
        editor.hideCL.performClick();
        assertEquals(View.GONE, editor.CLEditorContainer.getVisibility());
        editor.showCL.performClick();
        assertEquals(View.VISIBLE, editor.CLEditorContainer.getVisibility());
        assertEquals(View.VISIBLE, editor.drawCL.getVisibility());
    }
}
