/*
 * Builds 256x256 JPEG thumbnails of image files with their orientation corrected, and reports a
 * video's size, duration and rotation as one string. MakeThumbnail decodes the file, crops and
 * scales it, and asks GetImageOrientation for an EXIF orientation value. GetImageOrientation falls
 * back to the MediaStore row for the same path when EXIF gives none.
 * GetImageOrientationCorrectionMatrix turns that value into a Matrix, and the bitmap is redrawn
 * through it and written to the destination file. The receiver is then notified unless the source
 * was missing or undecodable, and each bitmap is recycled as soon as the next stage no longer
 * needs it.
 */
package com.renrolix.AGalleryPlugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

public class AndroidGalleryPlugin
{
	public static void MakeThumbnail (final Context context, final String filePath, final String destFilePath, final String fileType, final AndroidGalleryReceiver receiver)
	{
		@SuppressWarnings("null")
		Uri tmpFileUri = Uri.fromFile(new File(filePath));

		File file = new File(tmpFileUri.getPath());
		Bitmap bitmap;
		
		// A missing source file ends the call without the callback.
		if (file.exists())
		{
			bitmap = BitmapFactory.decodeFile(file.getPath());
		} else {
			return;
		}
		// So does a file that can't be decoded as an image.
		if (bitmap == null) return;

		// The image is scaled to cover 256x256 and the centre is cropped; for example, 1024x768
		// scales to about 341x256, then 256 columns are kept.
		Bitmap srcBmp = ThumbnailUtils.extractThumbnail(bitmap, 256, 256);
		// A source that is already 256x256 comes back as itself and must not be recycled yet.
		if (srcBmp != bitmap) bitmap.recycle();

		// A scale of 1f means the matrix only rotates or mirrors, so the square output keeps its
		// 256x256 size.
		Matrix correctionMatrix = AndroidGalleryPlugin.GetImageOrientationCorrectionMatrix(AndroidGalleryPlugin.GetImageOrientation(context, filePath), 1f);
		
		// createBitmap can return srcBmp itself when no transform is needed, so srcBmp is recycled
		// only when a new bitmap was made.
		bitmap = Bitmap.createBitmap(srcBmp, 0, 0, 256, 256, correctionMatrix, true);
		if (bitmap != srcBmp) srcBmp.recycle();
		
        try (FileOutputStream output = new FileOutputStream(destFilePath))
        {
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
    		// The bytes are already in the stream after compress, so the bitmap can be freed
    		// before the flush.
    		bitmap.recycle();
    		output.flush();
        } catch (Exception e)
		{
	
		}
        // This line runs whether or not the write succeeded; only the two early returns skip it.
        receiver.OnReceivedThumbnailCallback();
	}

	private static Bitmap GetPreview (Uri tmpFileUri)
	{
		File file = new File(tmpFileUri.getPath());
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(file.getPath(), options);
		
		if (options.outWidth == -1 || options.outHeight == -1) return null;
		
		int maxSize = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
		
		options = new BitmapFactory.Options();
		
		options.inSampleSize = maxSize / 260;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}


	/**
	 * Returns "width>height>duration>rotation" with "0" for any missing key, for example
	 * "1920>1080>5000>90". On SDK levels below 17 the rotation is always "0".
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static String GetVideoProperties (Context context, String filePath)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		retriever.setDataSource(filePath);

		String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		String rotateStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) : "0";
		try
		{
			// Release sits in its own try so that a failure there still lets the collected values
			// be returned.
			retriever.release();
		}
		catch (Exception e)
		{ }
		return (widthStr != null ? widthStr : "0") + ">" + (heightStr != null ? heightStr : "0") + ">" + (durationStr != null ? durationStr : "0") + ">" + (rotateStr != null ? rotateStr : "0");
	}

	/**
	 * The EXIF tag wins when it is defined. Otherwise the MediaStore rotation in degrees is used,
	 * and UNDEFINED is returned when no row matches the path.
	 */
	private static int GetImageOrientation(final Context context, final String imagePath)
	{
		try
		{
			ExifInterface exif = new ExifInterface(imagePath);
			int result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			if (result != ExifInterface.ORIENTATION_UNDEFINED) return result;
		}
		catch (Exception e)
		{ }
		
		Cursor cursor = null;
		int orientation = 0;
		boolean found = false;
        try
        {
			// The path is matched exactly against the DATA column and passed as a selection
			// argument.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.ImageColumns.DATA + " = ?", new String[]{ imagePath }, null);
			
			if (null != cursor && cursor.moveToFirst())
			{
				orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
				found = true;
			}
		}
		catch (Exception e)
		{
			// Any query failure reads as an undefined orientation.
			if (cursor != null) cursor.close();
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
		catch (Throwable e)
		{
			// Other throwables also close the cursor before they propagate; every return below
			// closes it too.
			if (cursor != null) cursor.close();
			throw e;
		}

		if (!found)
		{
			if (cursor != null) cursor.close();
			return ExifInterface.ORIENTATION_UNDEFINED;
		}

		// Map MediaStore rotation degrees to EXIF orientation values
		if (orientation == 90)
		{
			if (cursor != null) cursor.close();
			return ExifInterface.ORIENTATION_ROTATE_90;
		}
		if (orientation == 180)
		{
			if (cursor != null) cursor.close();
			return ExifInterface.ORIENTATION_ROTATE_180;
		}
		if (orientation == 270)
		{
			if (cursor != null) cursor.close();
			return ExifInterface.ORIENTATION_ROTATE_270;
		}
		if (cursor != null) cursor.close();
		// 0 degrees and any other angle count as ORIENTATION_NORMAL.
		return ExifInterface.ORIENTATION_NORMAL;
	}

	/**
	 * Rotation is applied before scaling. The flip cases negate one axis, and transpose and
	 * transverse pair a rotation with a horizontal mirror. Unlisted values, including UNDEFINED,
	 * only scale.
	 */
	private static Matrix GetImageOrientationCorrectionMatrix(int orientation, float scale)
	{
		Matrix m = new Matrix();

		switch (orientation)
		{
		case ExifInterface.ORIENTATION_NORMAL:    m.postScale(scale, scale); break;
		case ExifInterface.ORIENTATION_ROTATE_180:m.postRotate(180);         m.postScale(scale, scale); break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:   m.postScale(scale,-scale); break;
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.postScale(-scale, scale); break;
		case ExifInterface.ORIENTATION_ROTATE_270: m.postRotate(270); m.postScale(scale, scale); break;
		case ExifInterface.ORIENTATION_TRANSVERSE: m.postRotate(270); m.postScale(-scale, scale);break;
		case ExifInterface.ORIENTATION_ROTATE_90:  m.postRotate(90);  m.postScale(scale, scale); break;
		case ExifInterface.ORIENTATION_TRANSPOSE:  m.postRotate(90);  m.postScale(-scale, scale); break;
		default: m.postScale(scale, scale); break;
		}
		return m;
	}
}
