package com.bramelin.reader.lib.model;

import android.graphics.Rect;
import android.graphics.RectF;

import com.bramelin.reader.media.video.VideoRect;

/**
 * Boxes order by rect area, so an ascending sort puts the smallest box first.
 */
public class BoxLink implements Comparable<BoxLink>{

	/**
	 * rect of box on rendered page (IN ACTUAL ASSET COORDINATES)
	 */
	public Rect rect;
	/**
	 * rect of box on device (IN TRUE DEVICE COORDINATES)
	 * <p>
	 * <br/>Used for video box positioning. May be null for other box types.
	 */
	public RectF deviceRect;

	/**
	 * ContentType
	 * <p>
	 * <br/>Integer representation - see ContentType enum.
	 */
	public int contentType;
	/**
	 * Url
	 * <p>
	 * <br/>URL of link. May be null.
	 */
	public String url;
	/**
	 * True if left page on spread (Only applicable to embedded video).
	 */
	public boolean isLeftPage = true;

	/**
	 * autoplay param for box (Only applicable to embedded video).
	 */
	public int autoplay;

	/**
	 * if the autoplay has been executed;
	 */
	public Boolean autoplayExecuted = false;

	@Override
	public int compareTo(BoxLink other) {
		// Area difference, e.g. 10x20 against 5x5 gives 200 - 25 = 175, so a positive result means
		// this box is larger.
		return this.rect.width()*this.rect.height() - (other.rect.width()*other.rect.height());
	}

	public void setDeviceRect(RectF deviceRect) {
		this.deviceRect = deviceRect;
	}

	public VideoRect getDeviceRect() {
		// Builds a new VideoRect on every call from deviceRect and the page side.
		return new VideoRect(deviceRect, isLeftPage);
	}

	public int visibility; //Only applicable to embedded video

	public ContentType getBoxContentType()
	{
		return ContentType.get(this.contentType);
	}
	
	/**
	 * Any other type, including null, returns false.
	 */
	public static Boolean IsSingleTapBoxType(ContentType boxType)
	{
		if (boxType == ContentType.printPage
                || boxType == ContentType.externalEmail
                || boxType == ContentType.externalTel
                || boxType == ContentType.externalUrl
				|| boxType == ContentType.externalVideo
				|| boxType == ContentType.externalAudio
                )
		{
			return true;
		}
		
		return false;
	}
	
	public static Boolean IsDoubleTapBoxType(ContentType boxType)
	{
		if (boxType == ContentType.article
		 || boxType == ContentType.feed 
		 || boxType == ContentType.issue
		 || boxType == ContentType.image)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * For externalVideo boxes url must be non-null; endsWith is case-sensitive, so ".MP4" falls
	 * through to autoplayExecuted.
	 */
	public boolean getAutoplayExecuted(){
		// mp4 video links and audio links always report autoplay as not executed
		if(getBoxContentType() == ContentType.externalVideo && url.endsWith(".mp4")){
			return false;
		} else if (getBoxContentType() == ContentType.externalAudio){
			return false;
		} else {
			return autoplayExecuted;
		}
	}

}
