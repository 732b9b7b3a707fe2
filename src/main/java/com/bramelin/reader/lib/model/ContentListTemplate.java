/*
 * Downloads a list template as a zip archive, unpacks it into a folder named after the archive and
 * exposes its index.html as a file URL. consumeEntity stores the response at localFilePath, which
 * this class reads but never sets. connectionDidSucceed then unpacks, marks the content downloaded
 * and notifies. On error, the first failure shows a message whose cancel listener sets
 * errorMessageShown and notifies from cache, while later failures notify directly. needsDownload
 * is true whenever the zip file itself is absent.
 */
package com.bramelin.reader.lib.model;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import com.bramelin.reader.lib.repository.DownloadedContentSetManager;
import com.bramelin.reader.lib.repository.HttpConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public class ContentListTemplate extends Content {
	public ContentListTemplate(DownloadedContentSetManager dcsm, String _url) {
		super(dcsm, _url);
		contentType = ContentType.listTemplate;
		skipCaptiveNetworkChecking = true;
	}
	
	@Override
	public String getLocalFilePath() {
		// Returns the stored path with no fallback, so it stays null until set elsewhere;
		// doesTemplateFileExists treats null as missing.
		return localFilePath;
	}

	@Override
	public void consumeEntity(InputStream inStream){
		String filePath = getLocalDirPath();

		File f = new File(filePath);
		if(!f.exists()) {
			f.mkdirs();
		}              
                Content.saveEntityContentToLocalFile(inStream, getLocalFilePath());
	}
	
	@Override
	public void connectionDidSucceed(Message msg) {
		getReaderLibApplication().contentDownloadComplete(this); 
		
		// Unpacking comes before markContentAsDownloaded, so the folder is filled before the
		// content is recorded as downloaded.
		unzipTemplate();
		markContentAsDownloaded();		
		readCachedContent();
	}
        
	@Override
	public DialogInterface.OnClickListener cancelListener() {    	
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {  
                @Override
                public void onClick(DialogInterface dialog, int which) {  
                    // Setting the flag makes a later connectionDidError notify from cache instead
                    // of showing the message again.
                    errorMessageShown = true;
                    readerLibApplication.missingInternetConectionDialog = null;
                    readCachedContent();
                }  
            };		 

            return onClickListener;
    }
	
	@Override
	public void connectionDidError(Message msg){
		Log.e(TAG, "Error: " + msg);
	    getReaderLibApplication().contentDownloadComplete(this);
	    
		if(isErrorMessageShown())
	    {
			readCachedContent();
	    }
	    else
	    {
	    	showFailedDownloadMessage();
	    }    
	}
	
	public String getTemplateUrl(){
		// For a zip named list.zip this is a file: URL to index.html in the list folder under
		// getLocalDirPath().
		File outerFile = new File(getTemplatePath());
		
		Uri fileUri = Uri.fromFile(outerFile);
		String fileUrl = fileUri.toString();
		
		return fileUrl;
	}
	
	protected String getTemplatePath(){
        return getTemplateDir() + "/" + "index.html";
    }
	
	private boolean unzipTemplate(){	
            boolean result = false;
            
            // we should make the directory for the template
            makeTemplateDirectory();               

            try (InputStream is = new FileInputStream(localFilePath);
                 ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
                ZipEntry ze;
                byte[] buffer = new byte[1024];
                int count;
                String templateDirCanonical = new File(getTemplateDir()).getCanonicalPath();
                
                while ((ze = zis.getNextEntry()) != null) 
                {
                    String filename = ze.getName();

                    // skip entries that would end up outside the template directory
                    String entryCanonical = new File(getTemplateDir() + "/" + filename).getCanonicalPath();
                    // The separator on the prefix also rejects a sibling such as list2 and an
                    // entry that resolves to the folder itself.
                    if (!entryCanonical.startsWith(templateDirCanonical + File.separator))
                    {
                        zis.closeEntry();
                        continue;
                    }

                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    if (ze.isDirectory()) 
                    {
                        File fmd = new File(getTemplateDir() + "/" + filename);
                        fmd.mkdirs();
                        continue;
                    }

                    try (FileOutputStream fout = new FileOutputStream(getTemplateDir() + "/" + filename)) {

                    // cteni zipu a zapis
                    while ((count = zis.read(buffer)) != -1) 
                    {
                        // count is the number of bytes read, so a short last read writes only that
                        // many.
                        fout.write(buffer, 0, count);
                    }

                    fout.close();
                    }
                    zis.closeEntry();
                }

                zis.close();
                // True only when every entry was handled without an IOException; on failure, files
                // already written stay and false is returned.
                result = true;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            
            return result;
	}
	
	private void makeTemplateDirectory(){
		File fmd = new File(getTemplateDir());
		fmd.mkdirs();
	}
	
	private String getTemplateDir(){
		// The base name is appended with no separator added, so list.zip maps to getLocalDirPath()
		// followed by list.
		return getLocalDirPath() + getTemplateName();
	}
	
	private String getTemplateName(){
		// getBaseName drops folders and extension, e.g. /a/b/list.zip gives list.
		String filename = FilenameUtils.getBaseName(localFilePath);    
                
		return filename;
	}
	
    @Override
	public void readCachedContent(){
		if(toNotify == null) Log.e("DownloadThread", "Shouldn't be null in here");
		sendContentLoadedNotification();
	}
	
    @Override
	public Boolean needsDownload(){	
		// A missing zip forces a download; otherwise the parent's check decides.
		if(doesTemplateFileExists()){                        
			return super.needsDownload();
		}	
		
		return true;
	}
    
    public Boolean doesTemplateFileExists(){
        Boolean exists = false;
		
        if(getLocalFilePath() != null){
			File sdImageMainDirectory = new File (getLocalFilePath());
			exists = sdImageMainDirectory.exists();
		}
        
		return exists;
    }
	
	/**
	 * Override of Content parent class Download
	 */
    @Override
	protected  void Download() {
		super.Download();
		
	    HttpConnection connection = new HttpConnection( downloadHandler, this);
		// Uses the same connection.bitmap request that ContentImageTile uses, with this object
		// passed to the connection.
		connection.bitmap(url);                  
	}
}
