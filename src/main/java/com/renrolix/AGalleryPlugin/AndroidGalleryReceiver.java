/*
 * Callback that MakeThumbnail invokes after writing the thumbnail file.
 */
package com.renrolix.AGalleryPlugin;

public interface AndroidGalleryReceiver
{
	public abstract void OnReceivedThumbnailCallback ();
}
