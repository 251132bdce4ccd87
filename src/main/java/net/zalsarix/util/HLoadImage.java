package net.zalsarix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Loads images in a shared pool of threads, with a memory cache and a file cache,
 * and sets them to the view through a handler.
 */
public class HLoadImage implements Runnable {

	private static final String LOG_TAG = "HLoadImage";

	private boolean fade = true;

	/**
	 * Message id for a loaded image
	 */
	protected static final int HANDLER_MESSAGE_ID = 110;

	private static final int THREAD_PRIORITY = 4;
	private static final int DEFAULT_POOL_SIZE = 8;
	private static final int filesLimit = 2500;
	/**
	 * 14 days = 1,209,600,000 ms.
	 */
	final private static long fileLifeTime = 1000L * 60 * 60 * 24 * 14; // => delete older than fourteen days

	private static String directory = "img_cache";

	private static LruCache<String, Bitmap> memoryCache;
	private final static int maxMemory = (int) Runtime.getRuntime().maxMemory();
	/**
	 * cacheSize is in bytes because sizeOf returns bytes, e.g. a 192 MB heap gives a 32 MB cache.
	 */
	private final static int cacheSize = maxMemory / 6;								// Use 1/6 of the available memory for this memory cache.

	private static ThreadPoolExecutor executor;
	private static Context ctx;

	private String imageUrl;
	private String imageKey;

	private HLoadImageHandler handler;

	private int width = 0;
	private int height = 0;

	private static boolean mPauseWork;
	private static final Object mPauseWorkLock = new Object();
	
	/**
	 * Init basic structure, if don't call before it fail
	 * @param context
	 */
	public static synchronized void init(Context context) {
		Log.v(LOG_TAG, "init");
		if(executor == null)
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
		if(memoryCache == null) {
			memoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Before API 12 getByteCount is unavailable; rowBytes * height gives the same
					// byte count.
					return (Build.VERSION.SDK_INT >= 12) ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}

		ctx = context;

		// create folder nomedia
		HFilesystem.createNomediaFile( HFilesystem.getDirectory(ctx, directory).getPath() );
	}

	/**
	 * If images should not very important, numbers of threads can reduce
	 * @param size
	 */
	public static void setThreadPoolSize(int size) {
		if (executor != null) {
			// The core size may not exceed the maximum, so a smaller pool lowers it first.
			if (size < executor.getCorePoolSize())
				executor.setCorePoolSize(size);
			executor.setMaximumPoolSize(size);
		}
	}

	/** Pauses or resumes the loading threads, e.g. while a list is scrolled */
	public static void setPauseWork(boolean pause) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pause;
			// Only resuming wakes waiting tasks; pausing just sets the flag, which each task
			// checks at the start of run.
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	// Constructors
	public HLoadImage(ImageView imageView, String imageUrl, HLoadImageHandler callback, Drawable defaultImageDrawable, Drawable errorImageDrawable, int width, int height, boolean fade) {
		this.imageUrl = imageUrl;
		this.handler = callback;
		this.fade = fade;
		this.width = width;
		this.height = height;
	}

	/** Static methods existing to make call more compact, load("someURL", imageView) */
	public static void load(ImageView imageView, String imageUrl) {
		load(imageView, imageUrl, null, null, 0, 0, false);
	}

	/** Load with default and error image, optionally with fade */
	public static void load(ImageView imageView, String imageUrl, Drawable defaultImageDrawable, Drawable errorImageDrawable, boolean fade) {
		load(imageView, imageUrl, defaultImageDrawable, errorImageDrawable, 0, 0, fade);
	}

	/** Load in original size with default and error image */
	public static void load(ImageView imageView, String imageUrl, Drawable defaultImageDrawable, Drawable errorImageDrawable) {
		load(imageView, imageUrl, defaultImageDrawable, errorImageDrawable, 0, 0, false);
	}

	/** Load with requested resolution to save memory space */
	public static void load(ImageView imageView, String imageUrl, int width, int height, boolean fade) {
		load(imageView, imageUrl, null, null, width, height, fade);
	}

	/** Static methods real load first to memory, in background decode from file and callback set to image when it's be visible */
	public static void load(ImageView imageView, String imageUrl, Drawable defaultImageDrawable, Drawable errorImageDrawable, int width, int height) {
		load(imageView, imageUrl, defaultImageDrawable, errorImageDrawable, width, height, false);
	}
	
	/* Static methods real load first to memory, in background decode from file and callback set to image when it's be visible */
	public static void load(ImageView imageView, String imageUrl, Drawable defaultImageDrawable, Drawable errorImageDrawable, int width, int height, boolean fade) {
		// A null view is allowed: the image is still loaded into the caches.
		if(imageView != null) {
			if(imageUrl == null) {
				imageView.setTag(null);
				imageView.setImageDrawable(defaultImageDrawable);
				return;
			}

			// The tag holds the url this view expects; asking again for the same url does nothing.
			if(imageUrl.equals(imageView.getTag()))		// Check if other thread is handling imageView for correct urlString
				return;
			// The default image is shown and the tag set before the background load, so the view
			// no longer belongs to an earlier url.
			imageView.setImageDrawable(defaultImageDrawable);	// Remove drawing from view while load new one
			imageView.setTag(imageUrl);
		}

		// Load handler for set image to UI in case it must be set
		HLoadImageHandler handler = new HLoadImageHandler(ctx, imageView, imageUrl, errorImageDrawable);

		// Check the memory cache first
		Bitmap bitmapFromMemCache = getBitmapFromMemCache(imageUrl);
		// A cached bitmap is handed to the handler on the calling thread, without a worker task.
		if (bitmapFromMemCache != null) {
			if (!bitmapFromMemCache.isRecycled()) {
				handler.handleImageLoaded(bitmapFromMemCache, null);
				return;
			}
			// Recycled bitmaps cannot be drawn, so the entry is dropped and the image loaded
			// again.
			memoryCache.remove(imageUrl); // Recycled bitmap, load it again
		}
		executor.execute(new HLoadImage(imageView, imageUrl, handler, defaultImageDrawable, errorImageDrawable, width, height, fade));
	}

	private static void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		// The first bitmap stored for a url is kept; later ones are not put.
		if (getBitmapFromMemCache(url) == null) {
			memoryCache.put(url, bitmap);
		}
	}

	private static Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}
	
	@Override
	public void run() {
		Thread.currentThread().setPriority(THREAD_PRIORITY);
		Bitmap bm = null;

		// Waits before any disk or network work. An interrupt is ignored and the flag is checked
		// again.
		synchronized (mPauseWorkLock) {
			while (mPauseWork) {
				try {
					mPauseWorkLock.wait();
				} catch (InterruptedException e) { }
			}
		}

		imageKey = HFilesystem.safeFileName(imageUrl);
		File imgFile = new File(HFilesystem.getDirectory(ctx, directory), imageKey);
		if (imgFile.exists()) {
			bm = decodeBitmap(imgFile.getPath(), "file", width, height);
			
			Log.v(LOG_TAG, "Hit from SD cache");
		}

		// A missing or undecodable file is downloaded again, overwriting it.
		if (bm == null) {
			if (downloadFile(imageUrl, imgFile)) {
				bm = decodeBitmap(imgFile.getPath(), "file", width, height);
			}
		}
		// On failure no message is sent.
		if (bm != null) {
			addBitmapToMemoryCache(imageUrl, bm);
			notifyImageLoaded(imageUrl, bm);
		}
	}

	private void notifyImageLoaded(String url, Bitmap bitmap) {
		Message message = new Message();
		message.what = HANDLER_MESSAGE_ID;

		Bundle bundle = new Bundle();
		bundle.putString("extra_url", url);
		// The handler gets the url, bitmap and fade flag under these bundle keys.
		bundle.putParcelable("extra_bitmap", bitmap);
		bundle.putBoolean("fade", fade);

		message.setData(bundle);

		handler.sendMessage(message);
	}

	/** works on http and local stream */
	private static Bitmap decodeBitmap(String url, String format, int reqWidth, int reqHeight) {
		InputStream in = getInputStream(url, format);
		Bitmap bm = null;
		if (in != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With both sizes 0 the image is decoded at full size in one pass.
			if(reqWidth == 0 && reqHeight == 0) {
				Log.v(LOG_TAG, "decodeBitmap, original size");
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeStream(in, null, options);
				try {
					in.close();
				} catch (IOException e) { }
			} else {
				// Decode bitmap with inJustDecodeBounds=true to check dimensions
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, options);
				try {
					in.close();
				} catch (IOException e) { }

				// The bounds pass leaves outWidth/outHeight at -1 when the header cannot be
				// decoded; then null is returned.
				if (options.outWidth > -1 && options.outHeight > -1) {
					// Calculate inSampleSize
					options.inDither = false;
					options.inPurgeable = true;
					options.inInputShareable = true;
					options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
					Log.v(LOG_TAG, "decodeBitmap, oW: " + options.outWidth + ", oH: " + options.outHeight + ", rW: " + reqWidth + ", rH: " + reqHeight + ", sample: " + options.inSampleSize);
					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					in = getInputStream(url, format);
					if (in != null) {
						bm = BitmapFactory.decodeStream(in, null, options);
						try {
							in.close();
						} catch (IOException e) { }
					}
				}
			}
		}
		return bm;
	}

	/** Opens a stream for the given URL ("url") or local file ("file") */
	public static InputStream getInputStream(String url, String format) {
		InputStream in = null;
		// format is compared by identity, so only the literals "url" and "file" match; any other
		// value returns null.
		if (format == "url") {
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
				urlConnection.connect();
				in = urlConnection.getInputStream();
			} catch (Exception e) { Log.e(LOG_TAG, "getInputStream URL exception");
				e.printStackTrace();
			}
		} else if (format == "file") {
			File imgFile = new  File(url);
			try { in = new FileInputStream(imgFile);
			} catch (Exception e) { Log.e(LOG_TAG, "getInputStream file exception");
				e.printStackTrace();
			}
		}
		return in;
	}

	/** Calculate best sample size for decoding */
	private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int yRatio, xRatio;
		if (height > reqHeight || width > reqWidth) {
			// Example: 2000x1000 with 500x500 requested gives y=2, x=4, sample 2. The smaller
			// ratio keeps the image at least about the requested size. A requested 0 gives an
			// infinite ratio, so the other side decides. A ratio can round to 0, which
			// BitmapFactory treats as 1.
			yRatio = Math.round((float) height / (float) reqHeight);
			xRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = (yRatio < xRatio) ? yRatio : xRatio;
		}
		return inSampleSize;
	}

	/** Download file from URL to targetFile */
	private static boolean downloadFile(String url, File targetFile) {
		Log.v(LOG_TAG, "downloadFile: " + url);
		InputStream in = getInputStream(url, "url");
		if (in != null) {
			byte[] mByteBuffer = new byte[2 * 4096];
			int bytesRead = 0;
			try (FileOutputStream out = new FileOutputStream(targetFile)) {
				while ((bytesRead = in.read(mByteBuffer)) > 0) {
					out.write(mByteBuffer, 0, bytesRead);
				}
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.e(LOG_TAG, "downloadFile ERROR");
		return false;
	}

	/**
	 * Returns the used cache size in bytes
	 * @return
	 */
	public static long getCacheSize() {
		return HFilesystem.dirSize(HFilesystem.getDirectory(ctx, directory));
	}

	public static void cleanMemoryCache() {
		Log.v(LOG_TAG, "cleanMemoryCache");
		if (memoryCache != null)
			memoryCache.evictAll();
	}

	public static int cleanCache() {
		Log.v(LOG_TAG, "cleanCache");
		File dir = HFilesystem.getDirectory(ctx, directory);
		int total = 0;
		// .nomedia is kept so the directory stays hidden from the media scanner; the count
		// includes files whose delete failed.
		for (File fd : dir.listFiles()) {
			if(fd.isFile() && !fd.getName().equals(".nomedia")) {
				fd.delete();
				total++;
			}
		}
		return total;
	}

	/** Clean old cache files by date-time of last modification */
	public static void cleanOldCache() {
		if (ctx == null) return;

		Log.v(LOG_TAG, "cleanOldCache");

		File dir = HFilesystem.getDirectory(ctx, directory);
		if (dir == null) return;

		File[] files = dir.listFiles();
		if (files == null) return;

		Log.v(LOG_TAG, "all files: " + files.length);

		// Sort in ascending order based on modified date.
		Arrays.sort(files, new Comparator<File>() {
			public int compare (File f1, File f2) {
				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			}
		});

		// Delete cache files by age
		int totDeleted = 0;
		long minExpire = System.currentTimeMillis() - fileLifeTime;
		for(File fd : files) {											// Check each file about date.
			if(fd.isFile() && !fd.getName().equals(".nomedia") && fd.lastModified() < minExpire) {
				fd.delete();
				totDeleted++;
			}
		}
		Log.v(LOG_TAG, "delete cache files, too old: " + totDeleted);

		// Delete the oldest cache files by count
		int remaining = files.length - totDeleted;
		if (remaining > filesLimit) {
			totDeleted = 0;
			for (File fd : files) {
				// Stops when the entries left after the age pass, minus these deletions, reach
				// filesLimit, e.g. 2,600 entries with none too old lose the first 100 files in age
				// order.
				if (remaining - totDeleted <= filesLimit)
					break;
				if (fd.isFile() && !fd.getName().equals(".nomedia")) {
					fd.delete();
					totDeleted++;
				}
			}
		}
		Log.v(LOG_TAG, "delete cache files, too many: " + totDeleted);
	}

	/** Load image to memory cache from file if exists or from URL */
	public static void loadToCache(String url) {
		String key = HFilesystem.safeFileName(url);
		if (memoryCache.get(url) != null) {
			return;
		} else {
			Bitmap bm = null;
			File imgFile = new File(HFilesystem.getDirectory(ctx, directory), key);
			if (imgFile.exists()) {
				// Files are decoded at full size here, with no sampling.
				bm = decodeBitmap(imgFile.getPath(),"file",0,0);
			}
			if (bm == null) {
				if (downloadFile(url, imgFile)) {
					bm = decodeBitmap(imgFile.getPath(),"file",0,0);
				}
			}
			if (bm != null) {
				addBitmapToMemoryCache(url, bm);
			}
		}
	}

}
