/*
 * Advert group content item: it holds an image list for its adverts and otherwise keeps the base
 * Content behaviour.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;

public class ContentAdvertGroup extends Content
{
	public ArrayList<ContentImage> adverts = new ArrayList<ContentImage>();

	public ContentAdvertGroup(DownloadedContentSetManager dcsm,	String url)
	{
		super(dcsm, url);
	}

}
