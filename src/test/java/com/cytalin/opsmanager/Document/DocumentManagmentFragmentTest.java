/*
 * Drives MainActivity's document-management screen through its navigation drawer and checks what
 * it shows for folders under the acepa directory in public Downloads. Setup resets app state with
 * Host.start, moves Robolectric's external storage root to the parent of Downloads so both resolve
 * the way a device lays them out, signs in and builds the activity. One test writes an image and a
 * text file into a subfolder and checks the rows and the view intents they fire. The other checks
 * the empty state.
 */
package com.cytalin.opsmanager.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Host;
import com.cytalin.opsmanager.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagmentFragmentTest {
    /**
     * Resolved from the Downloads directory; setUp uses its grandparent as the storage root, so
     * Downloads must sit exactly one level below that root.
     */
    private final File acepa = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "acepa");
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // On a device Download/ lies under the external storage root; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(acepa.getParentFile().getParentFile().toPath());
        Host.signIn("meera@ops.test", "meera123");
        // Built last, after the storage root and the saved session are in place.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Taps the drawer item, then drains the main looper so the fragment transaction commits;
     * requireView throws if the fragment in R.id.congtainer has no view yet.
     */
    private View openDocuments() {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_document_management, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.congtainer).requireView();
    }

    @Test
    public void listsFoldersWithThumbnailsThatOpenThroughTheFileProvider() throws Exception {
        File image = new File(acepa, "Invoices/scan.png");
        // mkdirs returns false when the folder already exists, so this also asserts that the test
        // starts without it.
        assertTrue(image.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4x4 PNG, so the file decodes as an image, unlike the empty notes.txt beside
            // it.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new File(acepa, "Invoices/notes.txt").createNewFile();

        ViewGroup dirs = openDocuments().findViewById(R.id.dirList);
        // One folder yields two children: the folder's title row at index 0 and a row of its
        // thumbnails after it.
        assertEquals(2, dirs.getChildCount());
        assertEquals("Invoices", ((TextView) dirs.getChildAt(0).findViewById(R.id.folderTitle)).getText().toString());
        ViewGroup thumbnails = (ViewGroup) dirs.getChildAt(1);
        // Only scan.png gets a thumbnail; the text file is left out.
        assertEquals(1, thumbnails.getChildCount());

        thumbnails.getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The image opens through the app's FileProvider under its downloads path, with a read
        // grant so the viewer app can read the content URI.
        assertEquals("content://com.cytalin.opsmanager.fileprovider/downloads/acepa/Invoices/scan.png", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        dirs.getChildAt(0).performClick();
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals("vnd.android.document/directory", folder.getType());
        // The folder row opens the system external-storage documents provider at
        // Download/acepa/Invoices instead, with the colon and slashes percent-encoded, and it sets
        // no read grant.
        assertEquals("content://com.android.externalstorage.documents/document/primary%3ADownload%2Facepa%2FInvoices", folder.getData().toString());
        assertEquals(0, folder.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void noFoldersShowsTheEmptyState() {
        View documents = openDocuments();
        assertEquals(View.VISIBLE, documents.findViewById(R.id.no_data_layout).getVisibility());
        assertEquals("No directories/files found.", ((TextView) documents.findViewById(R.id.fragmentMainText)).getText().toString());
        // Opening the screen creates acepa even when there is nothing to list.
        assertTrue(acepa.isDirectory());
    }
}
