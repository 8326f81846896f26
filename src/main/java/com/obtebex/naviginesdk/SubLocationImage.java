package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.util.Log;

import com.obtebex.naviginesdk.svg.SVG;
import com.obtebex.naviginesdk.svg.SVGParseException;

/**
 * This class represents the image attached to sub-location map.
 * It has type, file name and binary data containing the image.
 */
public class SubLocationImage
{
	public static enum ImageType
	{
		SVG,    ///< Scalable Vector Graphics
		PNG,    ///< Portable Network Graphics (lossless)
		JPG,    ///< JPEG (lossy)
	}

	private ImageType mType;
	private String mName;
	private String mMapFile;

	SubLocationImage(ImageType type, String name, String mapFile)
	{
		mType    = type;
		mName    = name;
		mMapFile = mapFile;
	}

	/**
	 * This method returns image type: SVG/PNG/JPG.
	 * @return image type
	 */
	public ImageType getType()
	{
		return mType;
	}

	/**
	 * This method reads the whole image data from the map file.
	 * @return binary data of the image
	 */
	public byte[] getData()
	{
		try
		{
			// Reads the entry mName from the archive mMapFile. An empty result becomes null, so
			// callers only need a null check, and any Throwable from the native call also yields
			// null.
			byte[] data = NativeUtils.jniZipReadFile(mMapFile, mName);
			return (data != null && data.length != 0)? data: null;
		}
		catch (Throwable e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * This method returns the bitmap representing given image.
	 * It may silently resize the image so that the number of pixels does not exceed the given limit <i>maxPixels</i>.
	 * The given image must have type PNG or JPG, and the result may be null if image is corrupted.
	 * @param maxPixels maximal number of pixels.
	 * @return bitmap representing given image.
	 */
	public Bitmap getBitmap(int maxPixels)
	{
		// There is no sense to convert SVG image to bitmap
		if (mType == ImageType.SVG) return null;
		
		byte[] data = getData();
		if (data == null || data.length == 0) return null;
		try
		{

			// Obtaining bitmap options:
			int sampleSize = 1;
			int width      = 0;
			int height     = 0;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only fills outWidth and outHeight and allocates no pixels, so a
			// large image can be measured before it is decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			width  = options.outWidth;
			height = options.outHeight;

			// Doubles sampleSize until the estimated size fits, since the decoder rounds any other
			// value down to a power of two. For example, 6000x4000 is 24,000,000 pixels, which is
			// over the default, while sampleSize 2 gives 3000x2000, or 6,000,000. Width and height
			// here are only estimates used in the log message.
			while (width * height > maxPixels)
			{
				sampleSize *= 2;
				width  = options.outWidth / sampleSize;
				height = options.outHeight / sampleSize;
			}

			// Decoding image bitmap:
			Bitmap bitmap = null;
			// On OutOfMemoryError the sample size doubles and the decode is retried. The loop ends
			// after the first decode that does not throw, even if it returns null.
			while (true)
			{
				try
				{
					Logger.d("OBTEBEX_SDK.Navigation", 2, "Decoding image to size " + width + "x" + height + ", sampleSize=" + sampleSize);
					options.inPreferQualityOverSpeed = true;
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					options.inMutable = false;
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					break;
				}
				catch (OutOfMemoryError e)
				{
					Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
					sampleSize *= 2;
					width  /= 2;
					height /= 2;
				}
			}
			return bitmap;
		}
		catch (Throwable e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid or corrupted image file");
			return null;
		}
	}

	/**
	 * This method returns the bitmap representing given image.
	 * It may silently resize the image so that the number of pixels does not exceed the maximum threshold (BITMAP_MAX_SIZE).
	 * The given image must have type PNG or JPG, and the result may be null if image is corrupted.
	 * @return bitmap representing given image.
	 */
	public Bitmap getBitmap()
	{
		return getBitmap(BITMAP_MAX_SIZE);
	}

	/**
	 * This method returns the Picture object associated with given vector image.
	 * The given image must have type SVG, otherwise NULL is returned.
	 * If image type is SVG but it is corrupted, the NULL is also returned.
	 * @return picture object.
	 */
	public Picture getPicture()
	{
		// There is sense to convert SVG image to a Picture object
		if (mType != ImageType.SVG) return null;
		
		byte[] data = getData();
		if (data == null || data.length == 0) return null;
		try
		{
			// new String(data) decodes the bytes with the platform default charset.
			SVG svg = SVG.getFromString(new String(data));
			return svg.getPicture();
		}
		catch (SVGParseException e)
		{
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Pixel-count limit used by getBitmap() with no argument. It is public and not final, so
	 * changing it changes the default for every later call.
	 */
	public static int BITMAP_MAX_SIZE = 17572864;
};
