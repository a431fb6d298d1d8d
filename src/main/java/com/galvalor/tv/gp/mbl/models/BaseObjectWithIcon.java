/*
 * Holds a small and a big icon bitmap for a model object, and loads them in the background with
 * ImageDownloaderTask. The small icon is cached as a PNG file in iconCacheDir, named by an MD5
 * hash. getLogoAcync and getLogoBigAcync start at most one download per size. logoDownloaded and
 * logoDownloadFailed clear the in-progress flag, set a fallback icon on failure, and notify the
 * registered IconFragment. Cache files older than LOGO_EXPIRE_TIME are ignored on read, and
 * setIcon writes the small icon to the cache one second later on a timer thread.
 */
package com.galvalor.tv.gp.mbl.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galvalor.tv.gp.mbl.components.ImageDownloaderTask;
import com.galvalor.tv.gp.mbl.intarfaces.IconFragment;
import com.galvalor.tv.gp.mbl.intarfaces.ObjectWithIcon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class BaseObjectWithIcon implements ObjectWithIcon {
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It serves both as the maximum cache file age
	 * and as the validity span that subclasses add to iconValidTill.
	 */
	public final static long LOGO_EXPIRE_TIME = 24 * 60 * 60 * 1000;
	
	public Bitmap icon = null;
	public String iconUrl = "";
	public String iconBackupUrl = "";

	public Bitmap iconBig = null;
	public String iconBigUrl = "";

	/**
	 * Milliseconds timestamp until which a loaded icon counts as fresh; 0 means it was never set.
	 * Film uses this field, while Channel declares its own field with the same name.
	 */
	public long iconValidTill = 0;
	public boolean locked = false;
	/**
	 * One pair of flags per size. "Started" turns true on the first request and stays true;
	 * "Progress" is true only while a download runs. Together they drive isSmallIconDownloaded and
	 * isBigIconDownloaded.
	 */
	private boolean iconLoadingProgress = false;
	private boolean iconLoadingStarted = false;
	private boolean iconBigLoadingProgress = false;
	private boolean iconBigLoadingStarted = false;
	
	public String iconCacheDir = "";
	/**
	 * Set by getLogoFromCache on a hit and cleared on a miss, so it reflects only the last lookup.
	 */
	private boolean iconInCache = false;
	
	private IconFragment iconFragment;


	/**
	 * Target size for the small icon. Both values must be positive for scaling to happen, so 0
	 * keeps the decoded size.
	 */
	private int logoIconWidth = 0;
	private int logoIconHeight = 0;
	
	 private ImageDownloaderTask imageDownloaderTask;
	 private ImageDownloaderTask imageBigDownloaderTask;
	 
	 /**
	  * Group 2 is the file name after the last slash, without its extension: a URL ending
	  * "/logos/abc.png" gives "abc". A URL that does not match, such as one ending in a query
	  * string, comes back from replaceAll unchanged.
	  */
	 public	String CHANNEL_REGEX = "^(.*)\\/([a-zA-Z0-9_!-\\.]+)(\\.[a-z]+)$";

	 public void setIconSize(int w, int h) {
		logoIconWidth = w;
		logoIconHeight = h;
	 }


    public String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // String.getBytes uses the platform default charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
     
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each byte becomes one or two hex digits with no zero padding, so 0x0A adds "a",
                // not "0a". The result is therefore at most 32 characters.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();
             
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }
    
    public String getLogoFileName(String iconUrl) {
        // Hashes the iconUrl field and does not read the argument. Channel overrides this method
        // to hash the argument instead.
        return md5(this.iconUrl);
    }
    
    public Bitmap getLogoFromCache(String iconUrl) {
        try {
	        String iconFile = iconCacheDir + "/" + getLogoFileName(iconUrl) + ".png";
	        File cachedLogo = new File(iconFile);
	        // A missing file, or one last modified more than a day ago, counts as a miss. Both
	        // cases end with iconInCache false and a null result.
	        if (cachedLogo.exists()) {
	        	if (cachedLogo.lastModified() + LOGO_EXPIRE_TIME > System.currentTimeMillis()) {
	        		Log.d("MOOVI", "Get logo from cache file " + iconFile);
	        		BitmapFactory.Options options = new BitmapFactory.Options();
	        		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        		iconInCache = true;
	        		// Decoded as ARGB_8888, then scaled to the configured icon size when both
	        		// dimensions are set.
	        		Bitmap bmpCached = BitmapFactory.decodeFile(iconFile, options);
	        		if (logoIconWidth > 0 && logoIconHeight > 0) {
	        			bmpCached = Bitmap.createScaledBitmap(bmpCached, logoIconWidth, logoIconHeight, false);
	        		}
	        		return bmpCached;
	        	}
	        	Log.d("MOOVI", "Cache file " + iconFile + " does not exist");
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after any exception while reading or decoding, so callers get null rather
        // than an error.
        iconInCache = false;
        return null;
    }

    public void putLogoToCache(Bitmap icon) {
    	// Caching is off while iconCacheDir is empty. A missing icon leaves no empty file.
    	if (iconCacheDir.equals("") || icon == null) return;
    	
		try {
	        // The regex reduces the URL to its bare file name before getLogoFileName is called.
	        // Only subclasses that hash the argument, such as Channel, actually use that reduced
	        // name.
	        String iconName = getLogoFileName(iconUrl.replaceAll(CHANNEL_REGEX, "$2")) + ".png";
	        String iconFile = iconCacheDir + "/" + iconName;
	        File logoIcon = new File(iconCacheDir, iconName);
	        Log.d("MOOVI", "iconFile = " + iconFile);
	
	        if (!logoIcon.exists())
				logoIcon.createNewFile();
	    
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        // PNG is lossless, so Android ignores the quality value 0.
	        icon.compress(Bitmap.CompressFormat.PNG, 0, bos);
	        byte[] bitmapdata = bos.toByteArray();
	        // Passing false truncates and overwrites the file instead of appending to it.
	        FileOutputStream fos = new FileOutputStream(logoIcon, false);
	        fos.write(bitmapdata);
	        fos.flush();
	        fos.close();
	        Log.d("MOOVI", "Put logo to cache file " + iconFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void setCallbackFragment(IconFragment iconFragment) {
		this.iconFragment = iconFragment;
	}
	
	@Override
	public void getLogoAcync(IconFragment iconFragment) {
		// Marked started first, so isSmallIconDownloaded can report completion once the progress
		// flag drops.
		iconLoadingStarted = true;
		
		// URLs containing "no_logo" skip the network and take the shared default icon at once. The
		// listener passed in is not registered in this branch, so any earlier listener is the one
		// notified.
		if (iconUrl.contains("no_logo")) {
			icon = User.defaultNoLogoIcon;
			logoDownloaded(false);
		} else {
			// Repeat calls while a download runs are ignored, so at most one task per size is in
			// flight.
			if ( !iconLoadingProgress ) {
				setCallbackFragment(iconFragment);
				Log.d("MOOVI", "Start loading logo " + iconUrl);
				iconLoadingProgress = true;
				imageDownloaderTask = new ImageDownloaderTask(this, false);
				imageDownloaderTask.execute(iconUrl);
			}
		}
	}

	public void getLogoBigAcync(IconFragment iconFragment) {
		iconBigLoadingStarted = true;
		
		if (iconBigUrl.contains("no_logo")) {
			iconBig = User.defaultNoLogoIcon;
			logoDownloaded(true);
		} else {
			if ( !iconBigLoadingProgress ) {
				setCallbackFragment(iconFragment);
				Log.d("MOOVI", "Start loading BIG logo " + iconUrl);
				iconBigLoadingProgress = true;
				imageBigDownloaderTask = new ImageDownloaderTask(this, true);
				imageBigDownloaderTask.execute(iconBigUrl);
			}
		}
	}

	@Override
	public void logoDownloaded(boolean isBigIcon) {
		// Success is judged by either bitmap being non-null, and only the small icon is scaled.
		// When both are null, control passes to logoDownloadFailed.
		if ( iconBig != null || icon != null ) {
			if (icon != null && logoIconWidth > 0 && logoIconHeight > 0)
				icon = Bitmap.createScaledBitmap(
						icon, logoIconWidth, logoIconHeight, false);
			if (isBigIcon)	
				iconBigLoadingProgress = false;
			else
				iconLoadingProgress = false;	
			
			if (iconFragment != null) iconFragment.iconLoaded(this, isBigIcon);
		}
		else	logoDownloadFailed(isBigIcon);
	}

	@Override
	public void logoDownloadFailed(boolean isBigIcon) {
		// Substitutes the shared default icon for the failed size and clears that size's progress
		// flag, so a later request can start a new download.
		if (isBigIcon) {
			iconBig = User.defaultNoLogoIcon;
			iconBigLoadingProgress = false;
		} else {
			icon = User.defaultNoLogoIcon;
			iconLoadingProgress = false;
		}
		
		if (iconFragment != null) iconFragment.iconLoaded(this, isBigIcon);
	}	

	@Override
	public boolean isSmallIconDownloaded() {
		// True once a started load has finished, or when the last cache lookup hit, even if no
		// load was ever started.
		return (!iconLoadingProgress && iconLoadingStarted) || iconInCache;
	}

	@Override
	public boolean isBigIconDownloaded() {
		return !iconBigLoadingProgress && iconBigLoadingStarted;
	}

	@Override
	public void setIcon(Bitmap bitmap, boolean isBigIcon) {
		if (isBigIcon)	iconBig = bitmap;
		else	icon = bitmap;
		// After one second, the Timer's background thread writes the icon field to the cache. It
		// reads the small icon at that moment, whichever size this call set.
		Timer timerCacheLogo = new Timer();
		timerCacheLogo.schedule(new TimerTask() {
			@Override
			public void run() {
				putLogoToCache(icon);
			}
		}, 1000);
	}
}
