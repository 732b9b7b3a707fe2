/*
 * Rewrites a downloaded CSS stylesheet so its web fonts load from local files.
 * connectionDidSucceed reads the saved stylesheet and scans its @font-face blocks for
 * single-quoted src url paths. For each one it queues a font download from the web font host and
 * replaces the path in the text with a local 'fonts/...' name, then saves the text over the same
 * file. The inherited queue is shared state: onContentLoaded removes each finished item, and once
 * the queue is empty it marks the stylesheet downloaded and notifies through readCachedContent.
 */
package com.bramelin.reader.lib.model;

import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.MiscHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentCssStyleSheet extends ContentOther {
	
	public ContentCssStyleSheet(DownloadedContentSetManager dcsm, String _url){
		super(dcsm, _url);
		
		// Set after the parent constructor runs; each font download started below gets the same
		// flag.
		skipCaptiveNetworkChecking = true;
	}
	
	public void connectionDidSucceed(Message msg){
                
		try {            
                    String cssStyleContent = getLocalFileContentString(getLocalFilePath());    
                                        
                    // Matches a whole @font-face { ... } block only when every character in its
                    // body is in the listed class.
                    Pattern patternFontFaceBlock = Pattern.compile("(?:\\@font-face\\s*\\{[\\(\\)\\s\\:\\;\\-\\r\\n\\\\\\\'\\.\\/a-zA-Z0-9_]*\\})");
                    
                    // create a matcher with an input string
                    Matcher matcherFontFaceBlock = patternFontFaceBlock.matcher(cssStyleContent);
                    
                    ArrayList<String> fontFacePaths = new ArrayList<String>();
                    
                    while (matcherFontFaceBlock.find()) {                       
                        String bodyFontFaceBlock = matcherFontFaceBlock.group();                        
                        
                        // Within one block, picks out src: url('...') declarations in single
                        // quotes, with at most one whitespace character around each token.
                        Pattern patternFontFaceSrc = Pattern.compile("src\\s?:\\s?url\\s?\\(\\s?'[./\\a-zA-Z]*'\\s?\\)\\s?");
                    
                        // create a matcher with an input string
                        Matcher matcherFontFaceSrc = patternFontFaceSrc.matcher(bodyFontFaceBlock);
                        
                        while (matcherFontFaceSrc.find()) {                       
                            String src = matcherFontFaceSrc.group();                            
                                                                            
                            // Keeps the quotes in the match so the later replace targets the exact
                            // literal in the CSS text.
                            Pattern patternFontPath = Pattern.compile("\\'[./\\a-zA-Z]*\\'");
                    
                            // create a matcher with an input string
                            Matcher matcherFontPath = patternFontPath.matcher(src);
                            
                            while (matcherFontPath.find()) {                       
                                String fontFacePath = matcherFontPath.group();    

                                fontFacePaths.add(fontFacePath);

                            }                   
                        }                                
                    }        

                    // For the match 'fonts/abc.ttf' the split gives 'fonts and abc.ttf', so
                    // fontName is abc.ttf and the download path becomes /fonts/abc.ttf after the
                    // web font host.
                    for(String fontFacePath: fontFacePaths){
                        String[] chunks = fontFacePath.split("/");

                        // if array size is > 0, we can do it
                        if(chunks.length > 0){
                            String fontName = chunks[chunks.length - 1].replace("'","");
                            String cssFontPathForDownload = fontFacePath.replace("'","").trim();                            

                            if(cssFontPathForDownload.startsWith("/") == false){
                                cssFontPathForDownload = "/" + cssFontPathForDownload;                                
                            }
                            
                            String cssFontPathWithHost = VarsBase.getWebFontHost() + cssFontPathForDownload;
                            
                            // Prefixing the md5 of the full font URL keeps same-named fonts from
                            // different paths apart, e.g. <md5>_abc.ttf.
                            fontName = String.format("%s_%s", MiscHelpers.md5(cssFontPathWithHost), fontName);

                            DownloadedContentSetManager dcsm = readerLibApplication.rootFeed.dcsm;

                            ContentOther co = dcsm.getContentOther(cssFontPathWithHost);                            
                            co.localFilePath = dcsm.getWebFontLocalFilePath(fontName, cssFontPathWithHost);   

                            // The font is queued before its load starts, so it is already counted
                            // when a completion removes it.
                            addObjectToQueue(co); //add object to queue
                            
                            co.skipCaptiveNetworkChecking = true;
                            
                            co.startLoadingWithDisplayTarget(this, false, 0);                        
                            
                            String newLocalFontUri = String.format("'fonts/%s'", fontName);
                            
                            // String.replace swaps every occurrence of the quoted path, so the
                            // saved CSS points at 'fonts/<md5>_abc.ttf' wherever the old path
                            // appeared.
                            cssStyleContent = cssStyleContent.replace(fontFacePath,newLocalFontUri);
                        }
                    }          
                    
                    // Overwrites the downloaded stylesheet with the rewritten text, reached only
                    // when reading and scanning raised no IOException.
                    Content.saveStringToFile(cssStyleContent, getLocalFilePath());               
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "Error: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "Error: " + e.getMessage());
			e.printStackTrace();
		}
		

		// Runs even after a read failure, so the download is still reported complete and the
		// stylesheet still passes through onContentLoaded.
		getReaderLibApplication().contentDownloadComplete(this);


		onContentLoaded(this);               
                

	}

	@Override
	public void onContentLoaded(IContent object) {
		// Removing the finished item first lets whichever item reports last bring the size to zero
		// and run the completion steps.
		removeContentFromQueue(object);
		
		if(getSizeQueue() == 0){
			markContentAsDownloaded();		
			readCachedContent();
		}		
	}
	
	private String getdeviceCssStyleLocalFilePath(){
		// Hashing url plus updated means a changed updated value gives a new cssStyle_<md5>.css
		// name, so needsDownload reports true again.
		String result = readerLibApplication.rootFeed.getDcsm().getContentDirectory() + String.format("cssStyle_%s.css", MiscHelpers.md5(getUrl() + getUpdated()));
		
		return result;
	}
	
	@Override
	public void initLocalFilePath(String _co_url){
		// The passed url is ignored; the path comes only from this stylesheet's url and updated
		// value.
		localFilePath = getdeviceCssStyleLocalFilePath();		
	}	
	
	public void connectionDidError(Message msg){
		Log.e(TAG, "Error: " + msg);
	    getReaderLibApplication().contentDownloadComplete(this);
	    // Once the failure message has been shown, the stylesheet finishes through onContentLoaded
	    // instead of showing it again.
	    if(isErrorMessageShown())
	    {
	    	onContentLoaded(this);	    	
	    }
	    else
	    {
	    	showFailedDownloadMessage();
	    }    
	}

	@Override
	public void onDownloadError(IContent content, Exception ex){
		super.onDownloadError(content, ex);
	}
        
        @Override
	public Boolean needsDownload() {
            if(getLocalFilePath() == null || !new File(getLocalFilePath()).exists())
                    return true;
            return false; 
	}
        
        @Override
	public void readCachedContent(){
            super.readCachedContent();
	}
}
