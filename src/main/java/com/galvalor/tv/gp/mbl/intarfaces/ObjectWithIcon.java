/*
 * Contract for objects that load a small and a big icon asynchronously, cache them, and report
 * completion to an IconFragment listener.
 */
package com.galvalor.tv.gp.mbl.intarfaces;

import android.graphics.Bitmap;

public interface ObjectWithIcon {
	public void setCallbackFragment(IconFragment iconFragment);
	public void getLogoAcync(IconFragment iconFragment);
	public void logoDownloaded(boolean isBigIcon);
	public void logoDownloadFailed(boolean isBigIcon);
	public boolean isSmallIconDownloaded();
	public boolean isBigIconDownloaded();
	public Bitmap getLogoFromCache(String iconUrl);
	public void setIcon(Bitmap bitmap, boolean isBigIcon);
}
