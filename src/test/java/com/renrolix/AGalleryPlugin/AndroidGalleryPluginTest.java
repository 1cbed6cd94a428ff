/*
 * Runs AndroidGalleryPlugin under Robolectric on small JPEG and MP4 test resources. The thumbnail
 * helper writes to a temporary folder and requires exactly one callback and a 256x256 JPEG back.
 * The tests then sample pixels to see where EXIF orientation and centre cropping put the red
 * quadrant. Other tests check which failures still call back, and check the '>'-joined video
 * property string.
 */
package com.renrolix.AGalleryPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidGalleryPluginTest
{
	/**
	 * A fresh folder per test, so no test sees another's thumb.jpg.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private int callbacks;
	/**
	 * JUnit builds a new instance per test, so callbacks starts at zero each time.
	 */
	private final AndroidGalleryReceiver receiver = () -> callbacks++;

	private static String resource(String name)
	{
		return AndroidGalleryPluginTest.class.getResource("/" + name).getPath();
	}

	/** Except square.jpg, the sources are 192x128: green side strips that the centre crop drops, and a red top-left quadrant in blue. */
	private Bitmap thumbnail(String source) throws Exception
	{
		String dest = new File(folder.getRoot(), "thumb.jpg").getPath();
		AndroidGalleryPlugin.MakeThumbnail(context, resource(source), dest, "image", receiver);
		assertEquals(1, callbacks);
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(dest, options);
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(256, bitmap.getWidth());
		assertEquals(256, bitmap.getHeight());
		return bitmap;
	}

	/**
	 * Each channel may differ by under 60, since JPEG compression shifts colours.
	 */
	private static void assertColour(int expected, Bitmap bitmap, int x, int y)
	{
		int pixel = bitmap.getPixel(x, y);
		String at = "pixel " + x + "," + y + " is " + Integer.toHexString(pixel);
		assertTrue(at, Math.abs(Color.red(pixel) - Color.red(expected)) < 60);
		assertTrue(at, Math.abs(Color.green(pixel) - Color.green(expected)) < 60);
		assertTrue(at, Math.abs(Color.blue(pixel) - Color.blue(expected)) < 60);
	}

	@Test
	public void thumbnailOfRotatedPhotoIsCroppedAndUpright() throws Exception
	{
		// EXIF orientation 6: turned 90 degrees clockwise, the red quadrant goes to the top right.
		Bitmap bitmap = thumbnail("rotated.jpg");
		assertColour(Color.RED, bitmap, 192, 64);
		assertColour(Color.BLUE, bitmap, 64, 64);
		assertColour(Color.BLUE, bitmap, 64, 192);
		// The green strips turned to the top and bottom edges: the centre crop drops them.
		assertColour(Color.BLUE, bitmap, 64, 2);
		// Rows 2 and 253 lie at the output edges, so any strip the crop kept would show green
		// there.
		assertColour(Color.BLUE, bitmap, 64, 253);
	}

	@Test
	public void thumbnailOfMirroredPhotoIsFlipped() throws Exception
	{
		// EXIF orientation 4: flipped top to bottom, the red quadrant goes to the bottom left.
		Bitmap bitmap = thumbnail("mirrored.jpg");
		assertColour(Color.RED, bitmap, 64, 192);
		assertColour(Color.BLUE, bitmap, 64, 64);
		// Bottom right staying blue shows a vertical flip only, not a 180-degree turn.
		assertColour(Color.BLUE, bitmap, 192, 192);
	}

	@Test
	public void squarePhotoWithoutOrientationStaysAsItIs() throws Exception
	{
		// Already 256x256, with no EXIF orientation: the red top-left quadrant stays where it is.
		Bitmap bitmap = thumbnail("square.jpg");
		// Source and output are both 256x256, so 64,64 is the centre of the red quadrant.
		assertColour(Color.RED, bitmap, 64, 64);
		assertColour(Color.BLUE, bitmap, 192, 192);
	}

	@Test
	public void missingOrUndecodableSourceGivesNoCallbackAndNoFile() throws Exception
	{
		File dest = new File(folder.getRoot(), "thumb.jpg");
		// none.jpg never exists; text.jpg below exists but is no image.
		AndroidGalleryPlugin.MakeThumbnail(context, new File(folder.getRoot(), "none.jpg").getPath(), dest.getPath(), "image", receiver);
		File text = folder.newFile("text.jpg");
		Files.write(text.toPath(), "not an image".getBytes());
		AndroidGalleryPlugin.MakeThumbnail(context, text.getPath(), dest.getPath(), "image", receiver);
		assertEquals(0, callbacks);
		assertFalse(dest.exists());
	}

	@Test
	public void unwritableDestinationStillCallsBack()
	{
		File dest = new File(folder.getRoot(), "no/such/folder/thumb.jpg");
		AndroidGalleryPlugin.MakeThumbnail(context, resource("rotated.jpg"), dest.getPath(), "image", receiver);
		// The source decodes, so the callback fires although the folder is missing and nothing is
		// written.
		assertEquals(1, callbacks);
		assertFalse(dest.exists());
	}

	@Test
	public void videoPropertiesAreReadFromTheFile()
	{
		// Width 320, height 240, duration 2000 ms and rotation 90 degrees, in that order.
		assertEquals("320>240>2000>90", AndroidGalleryPlugin.GetVideoProperties(context, resource("rotated.mp4")));
	}

	@Test
	public void fileWithoutVideoTrackGivesZeroForVideoValues()
	{
		// With no video track, width, height and rotation fall to 0 while the 1500 ms duration
		// still shows.
		assertEquals("0>0>1500>0", AndroidGalleryPlugin.GetVideoProperties(context, resource("audio.mp4")));
	}
}
