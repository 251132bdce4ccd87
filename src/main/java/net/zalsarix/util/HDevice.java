package net.zalsarix.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalsarix.awo.App;

public class HDevice {

	private final static String TAG = "HDevice";

	public static final int MEMORY_TOTAL = 0;
	public static final int MEMORY_FREE = 1;

	public static final int WIDTH = 2;
	public static final int HEIGHT = 3;

	private static long memoryTotal = -1;

	/**
	 * Returns the memory size of this device, to get the free or total size
	 * @param typ
	 * @return
	 */
	public static long getMemorySize(int typ) {
		// The total is cached after the first read, so later MEMORY_TOTAL calls skip
		// /proc/meminfo; MEMORY_FREE always reads the file again.
		if(typ == MEMORY_TOTAL && memoryTotal != -1)
			return memoryTotal;
		// Matches lines like "MemTotal:  2048000 kB": group 1 is the key and group 2 the number,
		// in kB.
		Pattern p = Pattern.compile("([a-zA-Z]+):\\s*(\\d+)");
		memoryTotal = 0;
		long memorySize = 0;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = null;
			while ((load = reader.readLine()) != null) {
				Matcher m = p.matcher(load);
				if (m.find()) {
					String key = m.group(1);
					String value = m.group(2);

					if (key.equalsIgnoreCase("MemTotal"))
						memoryTotal = Long.parseLong(value) * 1024; // bytes

					// Free memory is MemFree + Buffers + Cached + SwapFree, summed in kB and
					// scaled at return, e.g. 100000 + 50000 kB gives 153,600,000 bytes.
					if (key.equalsIgnoreCase("MemFree") ||
							key.equalsIgnoreCase("Buffers") ||
							key.equalsIgnoreCase("Cached") ||
							key.equalsIgnoreCase("SwapFree"))
						memorySize += Long.parseLong(value);
				}
			}
			reader.close();
		} catch (IOException e) {
			memoryTotal = -1;
			Log.e(TAG, "getMemorySize, IOException: " + e.getMessage());
		}
		// An unknown type still reads the file and then returns 0.
		switch (typ) {
		case MEMORY_TOTAL:
			return memoryTotal;
		case MEMORY_FREE:
			return memorySize * 1024;
		default:
			Log.e(TAG, "getMemorySize: unsupported type!");
			return 0;
		}
	}

	/**
	 * Gets the certificate fingerprint of the application.
	 * @param app
	 * @param algorithm
	 * @return
	 */
	public static String getCertificate(Application app, String algorithm) {
		String fp = null;
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(
					app.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is used; any exception, including a missing signature,
			// yields null.
			final byte[] cert = info.signatures[0].toByteArray();
			fp = doFingerprint(cert, algorithm);
		} catch (Exception e) {
			Log.e(TAG, "Error getting certificate...");
		}

		return fp;
	}

	/**
	 * Gets the screen size
	 * @param type
	 * @return screen dimension
	 */
	public static int getScreenSize(int type) {
		// Any type other than WIDTH or HEIGHT returns -1.
		if(type != WIDTH && type != HEIGHT)
			return -1;

		if (type == WIDTH) {
			return App.getAppContext().getResources().getDisplayMetrics().widthPixels;
		}
		if (type == HEIGHT) {
			return App.getAppContext().getResources().getDisplayMetrics().heightPixels;
		}

		return -1;
	}

	/**
	 * Returns the screen density.
	 */
	public static float getScreenDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}

	/**
	 * Helper method to build the certificate fingerprint
	 * @param cert
	 * @param algorithm
	 * @return The fingerprint of the certificate
	 * @throws Exception
	 */
	private static String doFingerprint(byte[] cert, String algorithm) throws Exception {

		String strsha = "";
		final MessageDigest md = MessageDigest.getInstance(algorithm);
		md.update(cert);
		final byte[] digest = md.digest();

		/*
		 * Building the String parts including the double point after every byte, except the last.
		 * After all, we have the fingerprint as a string.
		 */
		for (int i = 0; i < digest.length; i++) {
			if (i != 0)
				strsha += ":";
			// Pads each byte to two lowercase hex digits, e.g. bytes 0x0A, 0xFF become "0a:ff".
			if (Integer.toHexString(digest[i] & 0xFF).length() == 1)
				strsha += "0";
			strsha += Integer.toHexString(digest[i] & 0xFF);

		}
		return strsha;
	}

	/**
	 * Converts a locale to an string
	 * @param locale
	 * @return
	 */
	public static String localeToString(Locale locale) {
		// Produces "lang,country", e.g. "de,DE", or "de," when there is no country; stringToLocale
		// reads both forms back.
		String result = locale.getLanguage() + "," + locale.getCountry();
		return result;
	}

	/**
	 * Converts a string back to the locale
	 * @param string
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static Locale stringToLocale(String string) {
		// StringTokenizer skips empty tokens, so ",DE" yields "DE" as the language and "" yields
		// null.
		StringTokenizer st = new StringTokenizer(string, ",");
		String lang = null, country = null;
		if(st.hasMoreTokens())
			lang = (String) st.nextElement();
		if(lang == null)
			return null;
		if(st.hasMoreTokens())
			country = (String) st.nextElement();
		if(country == null)
			country = "";
		Locale locale = new Locale(lang, country);
		return locale;
	}

	/**
	 * Checks the state of the screen
	 * @return
	 */
	@SuppressLint("NewApi")
	public static boolean isScreenOn() {
		// From API 20 each display reports its own state; any display that is not STATE_OFF counts
		// as on, including doze states.
		if(Build.VERSION.SDK_INT >= 20) {
			DisplayManager dm = (DisplayManager) App.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
			boolean screenOn = false;
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		}
		PowerManager pm = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * Executes a shell command.
	 * <p />
	 * <b>WARNING</b>
	 * Use with care, as we are not checking any incoming data! It will basically take the given command
	 * and put it 1:1 into terminal!
	 * @param cmd
	 *            The command
	 * @return The result of the command
	 * @throws IOException
	 */
	public static String execCmd(String cmd) throws IOException {
		java.lang.Process proc = Runtime.getRuntime().exec(cmd);
		InputStream in = proc.getInputStream();
		// The "\A" delimiter makes the whole stdout one token; empty output returns "".
		java.util.Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
		String out = s.hasNext() ? s.next() : "";
		s.close();
		proc.destroy();
		return out;
	}

	/**
	 * Reads the output of the ps command; returns null if a line does not have
	 * the expected nine columns, otherwise an empty map
	 * @return
	 */
	public static HashMap<String, Integer> getPids() {
		HashMap<String, Integer> list = null;
		try {
			java.lang.Process mProcess = Runtime.getRuntime().exec("ps");

			StringBuffer mRespBuff = new StringBuffer();
			InputStreamReader mReader = new InputStreamReader(mProcess.getInputStream());

			char[] buff = new char[1024];
			int ch = 0;
			while ((ch = mReader.read(buff)) != -1) {
				mRespBuff.append(buff, 0, ch);
			}
			// Waits only after reading, so output larger than the pipe buffer cannot block ps.
			mProcess.waitFor();

			list = new HashMap<String, Integer>();
			for (String line : mRespBuff.toString().split("\n")) {
				Log.v(TAG, "getPids, line: '" + line + "'");
				String[] comps = line.split("[\\s]+");
				if (comps.length != 9) {
					Log.v(TAG, "getPids, comps size != 9");
					list = null;
					break;
				}
				//TODO: try to get all pids from "ps"
			}

		} catch (IOException e) {
			Log.e(TAG, "getPids, IOException: " + e.getMessage());
		} catch (InterruptedException e) {
			Log.e(TAG, "getPids, InterruptedException: " + e.getMessage());
		}
		return list;
	}

	/**
	 * Calculates the date of the last boot
	 * @return
	 */
	public static long getLastBootTime() {
		// Wall clock minus time since boot (deep sleep included) gives the boot instant in epoch
		// ms, e.g. 1,000,000 - 400,000 = 600,000. It moves if the wall clock is changed.
		long timeOfBoot = java.lang.System.currentTimeMillis() - SystemClock.elapsedRealtime();
		return timeOfBoot;
	}

	/**
	 * Returns the first non-loopback IP address of the device,
	 * either IPv4 or IPv6.
	 * @param useIPv4
	 * @return
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (final NetworkInterface intf : interfaces) {
				final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (final InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						final String sAddr = addr.getHostAddress();
						// Only IPv6 text forms contain ':', so its absence marks an IPv4 address.
						final boolean isIPv4 = sAddr.indexOf(':') < 0;

						if (useIPv4) {
							if (isIPv4) {
								return sAddr;
							}
						} else {
							if (!isIPv4) {
								final int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
								// IPv6 hex digits are returned in upper case. Any exception, or no
								// matching address, ends in null.
								return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
							}
						}
					}
				}
			}
		} catch (final Exception ex) { }
		return null;
	}

    /*
     * Checks whether the device shows a navigation bar
     */
    public static boolean hasNavigationBar() {
		boolean res = false;
		Context context = App.getAppContext();
		// Without a context or resources the method assumes a navigation bar is shown.
		if (context == null)
			return true;
		Resources resources = context.getResources();
		if (resources == null)
			return true;

		int id = resources.getIdentifier("config_showNavigationBar", "bool",
				"android");
		// An identifier of 0 means the platform has no such resource, and the result stays false.
		if (id > 0) {
			res = resources.getBoolean(id);
		}
		return res;
    }

	/**
	 * /proc/<pid>/cmdline separates arguments with NUL bytes, so the returned line keeps them; IO
	 * errors are rethrown unchecked.
	 */
	public String get(int pid){
		File procCmdline = new File("/proc/" + pid + "/cmdline");
		try (BufferedReader reader = new BufferedReader(new FileReader(procCmdline))) {
			return reader.readLine();
		} catch ( IOException e ) {
			throw new RuntimeException( e );
		}
	}
}
