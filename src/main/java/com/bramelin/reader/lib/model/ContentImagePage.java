package com.bramelin.reader.lib.model;

import android.graphics.Rect;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.ArrayList;

public class ContentImagePage extends ContentImage implements IContent  {

	/**
	 * Stays null until a recordBoxChild call creates it.
	 */
	private ArrayList<BoxLink> boxLinks; //local cache of boxLinks

	public ContentImagePage(DownloadedContentSetManager dcsm, String url) {
		super(dcsm, url);
		contentType = ContentType.printPage;
		boxLinks = null;
	}

	public ArrayList<BoxLink> getBoxLinks(){
		if(boxLinks == null) CheckBoxesLoaded();

		return boxLinks;
	}


	/**
	 * rectStr holds "left top right bottom" separated by whitespace, e.g. "10 20 110 220" is a
	 * 100x200 box. Fewer than four integers, or leading whitespace, makes parsing throw.
	 */
	public void recordBoxChild(Content child, DownloadedContentSetManager dcmsToUse, String rectStr, int visibility, int autoplay)
	{		

		// Created before the null check, so after any call getBoxLinks returns a list rather than
		// null.
		if(boxLinks == null)
			boxLinks = new ArrayList<BoxLink>(10);

		if(rectStr == null)
			return;

		String[] array = rectStr.split("\\s+");       
		Rect rect = new Rect(Integer.parseInt(array[0]), Integer.parseInt(array[1]), Integer.parseInt(array[2]), Integer.parseInt(array[3]));

		//Verify that the existing box links don't contain this rect
		for(BoxLink bl : boxLinks){
			if(bl.rect.equals(rect)){
				return;
			}
		}

		//Add the child content object to the box links for this page if necessary.
		BoxLink newBl = new BoxLink();
		newBl.url = child.url;
                newBl.contentType = child.contentType.getCode();

		newBl.rect = rect;		

		newBl.visibility = visibility;

		newBl.autoplay = autoplay;

		boxLinks.add(newBl);
	}
	
	public void recordBoxChild(Content child, DownloadedContentSetManager dcmsToUse, Rect rect, int visibility, int autoplay)
	{
		if(boxLinks == null)
			boxLinks = new ArrayList<BoxLink>(10);
		
		if(rect == null) return;
		
		//Verify that the existing box links don't contain this rect
		for(BoxLink bl : boxLinks){
			if(bl.rect.equals(rect)){
				return;
			
			}
		}
		
		//Add the child content object to the box links for this page if necessary.
		BoxLink newBl = new BoxLink();
		newBl.url = child.url;
                newBl.contentType = child.contentType.getCode();
		newBl.rect = rect;
		newBl.visibility = visibility;
		newBl.autoplay = autoplay;
		

		boxLinks.add(newBl);
	}


	public void CheckBoxesLoaded(){
	}
	
	public Size getOriginalPageSize(){
		return new Size(imageWidth, imageHeight);
	}
	
	@Override
	public ContentImage getContentImage() {
		if (contentImage == null) {
			contentImage = dcsm.getContentImage(url);
		}
		return contentImage;
	}
}
