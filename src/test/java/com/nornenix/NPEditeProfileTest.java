/*
 * Tests the agent profile screen against a local test backend. It covers loading the profile into
 * the form, locking the form when KYC is approved, picking KYC document images from the camera or
 * gallery, and sending the update. The test plays the camera and the gallery itself: it answers
 * the picker's chooser intent with files written into the screen's cache folder, then idles the
 * main looper so the screen finishes handling the result. Pictures are generated in memory as
 * solid or noisy bitmaps so their size is predictable, and native graphics mode gives real
 * encoding and decoding. The last test covers MainActivity.saveBase64Image writing under the
 * public Pictures folder.
 */
package com.nornenix;

import static com.nornenix.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import backend.Backend;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import androidx.core.content.FileProvider;
import java.nio.file.Files;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NPEditeProfileTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        // FileProvider keeps each authority's folders in a static cache; each test has a new data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Camera and storage permissions are granted for every test, so picking a document does
        // not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Opens the screen and waits until the agent's profile has filled the form. */
    private NPEditeProfile open() throws Exception {
        NPEditeProfile screen = Robolectric.buildActivity(NPEditeProfile.class).setup().get();
        // The agent code stays empty until the profile reply fills the form, so its text turning
        // non-empty marks the load as done.
        until(() -> field(screen, R.id.npeditpro_agentcode).length() > 0);
        return screen;
    }

    private static EditText field(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Dialog kycDialog(NPEditeProfile screen) {
        screen.findViewById(R.id.npbtn_kyc).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a document's image in the KYC dialog, then Camera (0) or Image (1); returns the picker's intent. */
    private static Intent pick(NPEditeProfile screen, Dialog kyc, int image, int option) {
        // Tapping the image opens an option list on the latest alert dialog, where item 0 is
        // Camera and item 1 is Image.
        kyc.findViewById(image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // The picker is started for a result, and the next line also drains the plain
        // started-activity queue. Later lookups, such as the home page start in the update test,
        // then see only their own intent.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        return chooser;
    }

    /** The test as the gallery: answers the picker with a file holding the bytes. */
    private static void gallery(NPEditeProfile screen, Intent chooser, String name, byte[] bytes) throws Exception {
        File file = new File(screen.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        // The picked item is returned as a file Uri in the result's data.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling runs whatever the screen queued while handling the result, before the test checks
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The test as the camera: writes the photo where the picker asked (its folder "images" in the cache). */
    private static void camera(NPEditeProfile screen, Intent chooser, byte[] bytes) throws Exception {
        // The capture intent wrapped in the chooser as EXTRA_INTENT carries the output Uri. Its
        // path, placed under the cache folder, is where the photo is written.
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(screen.getCacheDir(), photo.getPath()).toPath(), bytes);
        // A null result intent means the screen must read the photo from the Uri it supplied.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] picture(int width, int height, Bitmap.CompressFormat format, boolean noise) {
        int[] colors = new int[width * height];
        // The fixed seed makes the noise identical on every run. Noise resists compression, so a
        // noisy 1000 by 800 JPEG stays large while a solid colour compresses small.
        Random random = new Random(7);
        for (int i = 0; i < colors.length; i++) {
            // OR-ing in the top byte makes every random pixel fully opaque.
            colors[i] = noise ? random.nextInt() | 0xFF000000 : 0xFF3366CC;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 affects JPEG output; PNG is lossless and ignores it.
        Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    private static Bitmap read(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static Bitmap preview(Dialog kyc, int image) {
        return ((BitmapDrawable) ((ImageView) kyc.findViewById(image)).getDrawable()).getBitmap();
    }

    @Test
    public void profileFillsTheFormAndShowsTheKycMessage() throws Exception {
        NPEditeProfile screen = open();
        assertEquals("NPWAGAI", backend.requests.get(0).get("REQTYPE"));
        assertEquals("Ravi", field(screen, R.id.npeditpro_fname).getText().toString());
        assertEquals("12 Market Road", field(screen, R.id.npeditpro_address1).getText().toString());
        assertEquals("9876543210", field(screen, R.id.npet_walletmobile).getText().toString());
        assertEquals("ABCDE1234F", field(screen, R.id.edt_nppancard).getText().toString());
        // The state spinner starts at position 5, and the update test later sends STTID 5 without
        // touching the spinner.
        assertEquals(5, ((Spinner) screen.findViewById(R.id.sp_npState)).getSelectedItemPosition());
        assertEquals("KYC pending: upload your documents", alert());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_npeditpro).getVisibility());
        assertTrue(field(screen, R.id.npeditpro_fname).isEnabled());
    }

    @Test
    public void kycStatusOneLocksTheForm() throws Exception {
        // Values placed in the backend's agent record before opening are what the profile request
        // returns.
        backend.profile.agent.put("KYCST", "1");
        backend.profile.agent.put("KYCSTMSG", "KYC approved");
        NPEditeProfile screen = open();
        assertEquals("KYC approved", alert());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_npeditpro).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.npbtn_kyc).getVisibility());
        assertFalse(field(screen, R.id.npeditpro_address1).isEnabled());
        assertFalse(screen.findViewById(R.id.sp_npState).isEnabled());
    }

    @Test
    public void cameraPickShowsThePreview() throws Exception {
        NPEditeProfile screen = open();
        Dialog kyc = kycDialog(screen);
        Intent chooser = pick(screen, kyc, R.id.proof_npshop2_image, 0);
        // Camera wraps an ACTION_IMAGE_CAPTURE intent in the chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        camera(screen, chooser, picture(400, 300, Bitmap.CompressFormat.JPEG, false));
        Bitmap shown = preview(kyc, R.id.proof_npshop2_image);
        // The preview is half the photo's size (400 by 300 becomes 200 by 150), while the base64
        // kept for upload decodes at the full 400 width.
        assertEquals(200, shown.getWidth());
        assertEquals(150, shown.getHeight());
        byte[] sent = Base64.decode(screen.getShopBase64(), Base64.DEFAULT);
        assertEquals(400, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void cameraPhotoOfTheAadhaarBackIsCompressedAsTheOthersAre() throws Exception {
        NPEditeProfile screen = open();
        Dialog kyc = kycDialog(screen);
        camera(screen, pick(screen, kyc, R.id.proof_npaadhaarcardback_image, 0), picture(640, 480, Bitmap.CompressFormat.JPEG, true));
        // Even a noisy 640 by 480 camera photo of the Aadhaar back leaves a non-empty base64, as
        // the other documents do.
        assertFalse(screen.getAadhaarBackBase64().isEmpty());
    }

    @Test
    public void galleryPickAndTypedValuesGoIntoTheUpdate() throws Exception {
        NPEditeProfile screen = open();
        Dialog kyc = kycDialog(screen);
        Intent chooser = pick(screen, kyc, R.id.proof_nppancard_image, 1);
        // Image wraps an ACTION_GET_CONTENT intent in the chooser.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        gallery(screen, chooser, "pan.png", picture(300, 400, Bitmap.CompressFormat.PNG, false));
        // A 300-wide PNG previews at 150, the same halving as the camera path.
        assertEquals(150, preview(kyc, R.id.proof_nppancard_image).getWidth());
        kyc.findViewById(R.id.btn_sumbit).performClick();

        field(screen, R.id.npeditpro_address1).setText("7 New Street");
        field(screen, R.id.edt_nppincode).setText("560001");
        screen.findViewById(R.id.btn_npeditpro).performClick();
        // The success dialog is an AppCompat AlertDialog, unlike the platform alerts used
        // elsewhere, so the wait checks that class.
        until(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("7 New Street", backend.profile.agent.get("ADD"));
        assertEquals("560001", backend.profile.agent.get("PINCD"));
        assertEquals("5", backend.profile.agent.get("STTID"));
        // The PAN image reaches the backend as PANIF, identical to the base64 the screen holds.
        assertEquals(screen.getPanBase64(), backend.profile.documents.get("PANIF"));
        assertFalse(screen.getPanBase64().isEmpty());

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(NPHomePage.class.getName(), home.getComponent().getClassName());
        assertEquals("home", home.getStringExtra("backpage"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyFirstNameOrRefusedUpdateKeepsTheForm() throws Exception {
        NPEditeProfile screen = open();
        field(screen, R.id.npeditpro_fname).setText("");
        screen.findViewById(R.id.btn_npeditpro).performClick();
        // An empty first name is caught on the device, so no request is sent for it.
        assertEquals("Please enter first name", alert());

        field(screen, R.id.npeditpro_fname).setText("Ravi");
        field(screen, R.id.edt_nppincode).setText("");
        screen.findViewById(R.id.btn_npeditpro).performClick();
        // An empty pincode does go to the server, which refuses it with this message.
        until(() -> alert().equals("Pincode is required"));
        // Two requests mean the profile load plus the refused update. The stored pincode 411001 is
        // unchanged, and the screen stays open.
        assertEquals(2, backend.requests.size());
        assertEquals("411001", backend.profile.agent.get("PINCD"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void galleryRefusesLargePicturesAndOtherFiles() throws Exception {
        NPEditeProfile screen = open();
        Dialog kyc = kycDialog(screen);
        // A noisy 1000 by 800 JPEG is over the 200 kb limit, so it is refused and the Aadhaar
        // front base64 stays empty.
        gallery(screen, pick(screen, kyc, R.id.proof_npaadhaarcard_image, 1), "big.jpg",
                picture(1000, 800, Bitmap.CompressFormat.JPEG, true));
        assertEquals("Aadhaar front image size should not more than 200 kb ", alert());
        assertEquals("", screen.getAadhaarFrontBase64());

        // A text file is refused as not being an image, through the same pick flow.
        gallery(screen, pick(screen, kyc, R.id.proof_npaadhaarcard_image, 1), "notes.txt", "hello".getBytes());
        assertEquals("Support Only Image Formats(JPG,PNG)", alert());
    }

    @Test
    public void saveBase64ImageWritesJpegAndPngUnderPictures() throws Exception {
        // External storage is marked mounted before anything is saved to the public Pictures
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String base64 = Base64.encodeToString(picture(40, 30, Bitmap.CompressFormat.PNG, false), Base64.DEFAULT);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Both calls decode the same PNG bytes. The extension argument picks the format written,
        // and the files land in an Agent folder under Pictures.
        File jpeg = main.saveBase64Image(base64, "a.jpg", ".jpg");
        File png = main.saveBase64Image(base64, "b.png", ".png");
        assertEquals(new File(pictures, "Agent/a.jpg").getAbsolutePath(), jpeg.getAbsolutePath());
        // A first byte of 0xFF begins a JPEG and 0x89 a PNG, which shows the .jpg file was
        // re-encoded rather than written as the original PNG bytes.
        assertEquals((byte) 0xFF, Files.readAllBytes(jpeg.toPath())[0]);
        assertEquals((byte) 0x89, Files.readAllBytes(png.toPath())[0]);
        assertEquals(40, read(jpeg).getWidth());
        assertEquals(30, read(png).getHeight());
    }
}
