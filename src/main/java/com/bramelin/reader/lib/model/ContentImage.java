/*
 * Represents a source image and hands out sized or cropped tiles of it, each a separate download
 * whose URL carries the size, optional crop and type flag as query parameters. Tiles are kept in
 * childImages and reused when the same URL is requested again.
 */
package com.bramelin.reader.lib.model;

import android.graphics.Rect;
import android.os.Message;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class ContentImage extends Content implements IContent {

	public enum imageType { ai, o, a, b }

	public imageType type = null;

	public CopyOnWriteArrayList<ContentImageTile> childImages;
	
	public ContentImage(DownloadedContentSetManager dcsm, String url) {
		super(dcsm, url);
		contentType = ContentType.image;
		childImages = new CopyOnWriteArrayList<ContentImageTile>();
	}
	
	public ContentImageTile getContentImageTileSize(Size size, Rect tileRect) {
		String childUrl = null;
		
		if(tileRect == null){
			// For size 800x600 the child URL is url?w=800&h=600; a rect adds tx, ty, tw and th
			// from its left, top, width and height.
			childUrl = url + String.format("?w=%d&h=%d", size.width, size.height);
		} else {
			childUrl = url + String.format("?w=%d&h=%d&tx=%d&ty=%d&tw=%d&th=%d", size.width, size.height, tileRect.left, tileRect.top, tileRect.width(), tileRect.height());
		}
		
		if (type != null) {
			// A type of a appends &a=1.
			childUrl += "&" + type + "=1";
		}
		
		//Check for existing ContentImageTile
		for (ContentImageTile ict : childImages) {
			// The match ignores case, so a tile whose URL differs only in case is returned.
			if (childUrl.equalsIgnoreCase(ict.getUrl())) {
				return ict;
			}
		}
		
		//No ContentImageTile existed already go ahead and make a new one
		ContentImageTile cit = new ContentImageTile(dcsm, childUrl);
		//Ensure database is up to date
		syncContentObjectWithDatabase();
		
		//Init the local file path and other stuff
		cit.initLocalFilePath(dcsm.getJpgFilename(this.url, size, tileRect));
		
		cit.imageSize = size;
		cit.tileRect = tileRect;
		cit.contentImage = this;
		childImages.add(cit);

		return cit;
	}

	public ContentImageTile getContentImageTileSize(Size size) {
		return getContentImageTileSize(size, null);
	}
	
	public ContentImageTile getAdvertBannerTileSize(){
		if(VarsBase.enableAdverts){
			// Width is the landscape width less a margin on each side, height 0, and an empty rect
			// gives tx=0&ty=0&tw=0&th=0; null when adverts are off.
			return getContentImageTileSize(new Size(readerLibApplication.landscapeImageWidth - readerLibApplication.htmlPageMargin*2, 0), new Rect(0, 0, 0, 0));
		}
		else 
			return null;
	}
	
	public Size getSize(){
		return new Size(imageWidth, imageHeight);
	} 
	
	public void connectionDidError(Message msg){}
}
