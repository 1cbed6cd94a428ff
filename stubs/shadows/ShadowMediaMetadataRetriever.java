// A stand-in for Android's media framework under Robolectric: Robolectric's own
// MediaMetadataRetriever knows no file, so this shadow reads the MP4 file for real through
// metadata-extractor. Only the members that AndroidGalleryPlugin calls are here.
package shadows;

import android.media.MediaMetadataRetriever;

import com.drew.imaging.mp4.Mp4MetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever
{
	private Mp4Directory movie;
	private Mp4VideoDirectory video;

	@Implementation
	protected void setDataSource(String path)
	{
		try
		{
			Metadata metadata = Mp4MetadataReader.readMetadata(new File(path));
			movie = metadata.getFirstDirectoryOfType(Mp4Directory.class);
			video = metadata.getFirstDirectoryOfType(Mp4VideoDirectory.class);
		}
		catch (IOException e)
		{
			// As on Android, a path that can't be read is an illegal argument.
			throw new IllegalArgumentException(e);
		}
	}

	/** Returns null for a value the file lacks, as Android does. */
	@Implementation
	protected String extractMetadata(int keyCode)
	{
		switch (keyCode)
		{
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
			return video == null ? null : video.getString(Mp4VideoDirectory.TAG_WIDTH);
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
			return video == null ? null : video.getString(Mp4VideoDirectory.TAG_HEIGHT);
		case MediaMetadataRetriever.METADATA_KEY_DURATION:
			if (movie == null || !movie.containsTag(Mp4Directory.TAG_DURATION)) return null;
			return String.valueOf(movie.getLongObject(Mp4Directory.TAG_DURATION) * 1000 / movie.getLongObject(Mp4Directory.TAG_TIME_SCALE));
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
			if (video == null) return null;
			// metadata-extractor turns counter-clockwise; Android reports clockwise degrees.
			Double rotation = movie.getDoubleObject(Mp4Directory.TAG_ROTATION);
			return String.valueOf(rotation == null ? 0 : (360 - (int) Math.round(rotation) % 360) % 360);
		// Every other key gives null in this shadow, whereas Android's retriever returns values
		// such as the MIME type or title when the file has them.
		default:
			return null;
		}
	}
}
