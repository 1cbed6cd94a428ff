// Does Unity's part, with Robolectric as the Android host: makes a thumbnail of -Dimage at -Dthumb,
// then prints what GetVideoProperties returns for -Dvideo. The plain test run leaves it out; run it with
//   mvn test -Dtest=GalleryExample -Dimage=photo.jpg -Dthumb=thumb.jpg -Dvideo=clip.mp4
import android.content.Context;

import com.renrolix.AGalleryPlugin.AndroidGalleryPlugin;
import com.renrolix.AGalleryPlugin.AndroidGalleryReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android Context and graphics classes, so this runs on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample
{
	@Test
	public void run()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Final so the anonymous receiver can print it; System.getProperty gives null for a
		// property not passed with -D.
		final String thumb = System.getProperty("thumb");

		AndroidGalleryPlugin.MakeThumbnail(context, System.getProperty("image"), thumb, "image", new AndroidGalleryReceiver()
		{
			// In the unit tests this fires once, during MakeThumbnail, whenever the source
			// decodes, even if no file could be written.
			public void OnReceivedThumbnailCallback ()
			{
				System.out.println("Thumbnail written: " + thumb);
			}
		});
		// Prints width, height, duration and rotation joined by '>', such as 320>240>2000>90.
		System.out.println("Video properties: " + AndroidGalleryPlugin.GetVideoProperties(context, System.getProperty("video")));
	}
}
