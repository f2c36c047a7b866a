/*
 * Fills in the feedback screen and checks the mail that the local backend server records in its
 * outbox. The picture is chosen through a gallery content provider defined in the test. The test
 * writes a PNG to external storage and registers the provider under an authority. It then answers
 * the screen's ACTION_GET_CONTENT request with a content URI of that authority, which the screen
 * resolves through the provider's query and openFile.
 */
package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** JOB 17: the feedback screen's title, description and picture reach the backend as a mail. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;

	/** A gallery: the picked picture's file path (DATA) and its content. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is queried; both query and openFile read it.
		 */
		static File picture;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every URI gets one row holding only the DATA column, the picture's absolute path,
			// whatever projection or selection was asked for.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {picture.getAbsolutePath()});
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the same file read-only, for callers that read the content URI rather than the
			// DATA path.
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Writes are not supported: insert returns null, and delete and update report no rows
		 * changed.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(80, 20006, tmp.newFolder());
		// The screen is expected to take the user name from LoginApplication and the e-mail and
		// version from that user's preferences; the name and e-mail must appear in the mail body.
		LoginApplication.username = "tester";
		RuntimeEnvironment.getApplication().getSharedPreferences("tester", 0).edit().putString("username", "tester")
				.putString("email", "tester@mail.example").putString("version", "1.0").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void titleDescriptionAndPictureAreMailedWithTheLog() throws Exception {
		// The picture is a real 64×40 RGB PNG, so an image view can decode it and the mail's
		// attachment can be compared byte for byte.
		Gallery.picture = new File(Environment.getExternalStorageDirectory(), "shot.png");
		Gallery.picture.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", Gallery.picture);
		// The provider is registered under com.example.gallery, the authority of the result URI
		// given below.
		Robolectric.buildContentProvider(Gallery.class).create("com.example.gallery");

		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		activity.findViewById(R.id.imgbtn_attachment).performClick();
		// Clicking the attachment button must start an activity for a result; the result is then
		// fed back as if image 1 had been picked from the gallery.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.gallery/images/1")));
		// A drawable in the image view shows the picked picture was loaded.
		assertNotNull(((ImageView) activity.findViewById(R.id.bug_imageView)).getDrawable());

		((EditText) activity.findViewById(R.id.edit_bugtitle)).setText("Panel covers the keyboard");
		((EditText) activity.findViewById(R.id.edit_description)).setText("Open Shop & type <b>");
		// The description contains & and <b>, so the mail body can be checked for HTML escaping as
		// &amp; and &lt;b&gt;.
		activity.findViewById(R.id.submit).performClick();
		// Submitting finishes the screen and shows its toast at once, but the mail is sent later,
		// so the outbox is polled for up to 200 × 25 ms = 5 s.
		assertTrue(activity.isFinishing());
		assertEquals("反馈已收录，谢谢！", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 200 && server.outbox().isEmpty(); i++) {
			Thread.sleep(25);
		}
		BackendServer.Mail mail = server.outbox().get(0);
		// The mail must go to the feedback list address, with the title after a fixed prefix, the
		// user's name and e-mail in the body, the picture as part "file" and a log named
		// easylog.txt as part "file2".
		assertEquals("feedback-list@mail.example", mail.to());
		assertEquals("易测问题反馈：Panel covers the keyboard", mail.subject());
		assertTrue(mail.content().contains("Open Shop &amp; type &lt;b&gt;"));
		assertTrue(mail.content().contains("tester，tester@mail.example"));
		assertArrayEquals(Files.readAllBytes(Gallery.picture.toPath()), mail.file("file").bytes);
		assertEquals("easylog.txt", mail.file("file2").name);
	}
}
