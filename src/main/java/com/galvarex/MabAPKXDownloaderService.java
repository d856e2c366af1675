package com.galvarex;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The expansion file download service: the downloader library's service, given the licensing key
 * and salt that the native side keeps.
 */
public class MabAPKXDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey()
	{
		return MabActivity.getEncodedPublicKey();
	}

	@Override
	public byte[] getSALT()
	{
		return MabActivity.getSALT();
	}
}
