/*
 * Venue holds a venue's ids, coordinates, text fields and optional category as public deprecated
 * fields, and its getters return those same fields. getBitmap turns the image field into a bitmap
 * only when it is a base64 data URI with one of six PNG or JPEG prefixes. It halves the decode
 * size until the estimated pixel count is at most 262,144, and returns null on any other input or
 * failure. Category is a nested id and name pair with its own validity check.
 */
package com.obtebex.naviginesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

public class Venue
{
	@Deprecated
    public int id = 0;
	@Deprecated
	public int location = 0;
	@Deprecated
	public int subLocation = 0;
	@Deprecated
	public float x = 0f;
	@Deprecated
	public float y = 0f;
	@Deprecated
	public String name = "";
	@Deprecated
	public String alias = "";
	@Deprecated
	public String phone = "";
	@Deprecated
	public String image = "";
	@Deprecated
	public String description = "";
	@Deprecated
	public Category category = null;

	@Deprecated
	public Venue() {}

	@Deprecated
	public Venue(Venue other)
	{
		id            = other.id;
		location      = other.location;
		subLocation   = other.subLocation;
		x             = other.x;
		y             = other.y;
		name          = other.name;
		alias         = other.alias;
		phone         = other.phone;
		image         = other.image;
		description   = other.description;
		// The category gets its own copy, so changing it through the copy leaves the source venue
		// untouched; string fields are shared references.
		category      = (other.category != null)? new Category(other.category): null;
	}
	
	public int getId()
	{
		return id;
	}

	public int getLocationId()
	{
		return location;
	}

	public int getSubLocationId()
	{
		return subLocation;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public String getName()
	{
		return name;
	}

	public String getAlias()
	{
		return alias;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getImage()
	{
		return image;
	}

	public String getDescription()
	{
		return description;
	}

	public Category getCategory()
	{
		return category;
	}

    public boolean isValid()
    {
        // Every one of the three ids must be positive, so a default-constructed venue, with all
        // zeros, is invalid.
        return (id > 0 && location > 0 && subLocation > 0);
    }

	/**
 	* Get image as Bitmap
 	* @return Bitmap if exists, otherwise null
 	*/
	public Bitmap getBitmap()
	{
		try {
			final String[] imageHeaders = {
				"data:image/png;base64,",
				"data:image/PNG;base64,",
				"data:image/jpg;base64,",
				"data:image/JPG;base64,",
				"data:image/jpeg;base64,",
				"data:image/JPEG;base64,",
			};
			String imageData = null;
			// The loop stops at the first matching prefix, and only these exact spellings are
			// accepted, so a mixed-case header such as "Png" returns null.
			for (int i = 0; i < imageHeaders.length && imageData == null; i++)
			{
				if (image.startsWith(imageHeaders[i]))
					imageData = image.substring(imageHeaders[i].length());
			}
			if (imageData == null) return null;
			// Malformed base64 makes decode throw IllegalArgumentException, which the catch below
			// turns into a null result.
			byte[] decodedBytes = Base64.decode(imageData, Base64.NO_WRAP);
			if (decodedBytes == null) return null;

			// Obtaining bitmap options:
			int sampleSize = 1;
			int width      = 0;
			int height     = 0;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);

			width  = options.outWidth;
			height = options.outHeight;

			// Limit the decoded bitmap to 512x512 pixels
			while (width * height > 262144)
			{
				// For example, 1024x1024 is 1,048,576 pixels, so one pass gives sampleSize 2 and
				// 512x512, exactly 262,144, which ends the loop.
				sampleSize *= 2;
				width  /= 2;
				height /= 2;
			}

			// Obtaining bitmap object:
			options.inPreferQualityOverSpeed = true;
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			options.inMutable = false;

			return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);
		} catch (Throwable e) {
			Logger.d("OBTEBEX_SDK.Navigation", 1, Log.getStackTraceString(e));
			Logger.d("OBTEBEX_SDK.Navigation", 1, "Invalid image for venue #" + id + " (" + name + ")");
			return null;
		}
	}

	public static class Category
	{
		@Deprecated
        public int id = 0;
		@Deprecated
		public String name = "";

		@Deprecated
		public Category() {}

		@Deprecated
		public Category(Category other)
		{
			id   = other.id;
			name = other.name;
		}
		
		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public boolean isValid()
		{
			// Only a positive id counts as valid, so the default id of 0 fails.
			return (id > 0);
		}
	};
}
