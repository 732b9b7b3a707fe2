package com.bramelin.reader.lib.model;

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
import org.apache.commons.io.IOUtils;

/**
 * Downloaded ZIP archive of a list template. It is unpacked into getLocalDirPath() plus the
 * archive's base name, holding main.js and main.css.
 */
public class ContentTemplate extends Content {

    public ContentTemplate(DownloadedContentSetManager dcsm, String url) {
        super(dcsm, url);
        contentType = ContentType.listTemplate;
        skipCaptiveNetworkChecking = true;
    }

    @Override
    public String getLocalFilePath() {
        // No path is derived here. localFilePath must be assigned elsewhere; while it is null,
        // doesTemplateFileExists reports false.
        return this.localFilePath;
    }

    @Override
    public void consumeEntity(InputStream stream) {
        // The directory is created first so the archive can be written into it.
        String dirPath = this.getLocalDirPath();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Content.saveEntityContentToLocalFile(stream, this.getLocalFilePath());
    }

    @Override
    public void connectionDidSucceed(Message message) {
        // The archive is unpacked before the content is marked downloaded and observers are
        // notified, so listeners find the extracted files. A failed extraction is not marked
        // downloaded, so a later load downloads and unpacks it again.
        getReaderLibApplication().contentDownloadComplete(this);
        if (this.unzipTemplate()) {
            this.markContentAsDownloaded();
        }
        this.readCachedContent();
    }

    @Override
    public void connectionDidError(Message message) {
        super.connectionDidError(message);
    }

    public String getTemplateUrl() {
        String templatePath = getTemplatePath();
        return Uri.fromFile(new File(templatePath)).toString();
    }

    /**
     * Get template directory url
     *
     * @return
     */
    public String getTemplateDirectoryUrl() {
        return Uri.fromFile(new File(getTemplateDir())).toString();
    }

    /**
     * Get path to template main js file
     * @return
     */
    protected String getTemplatePath() {
        return getTemplateDir() + "/main.js";
    }

    /**
     * Get path to template main css file
     * @return
     */
    public String getTemplateCssUrl() {
        return Uri.fromFile(new File(getTemplateDir() + "/main.css")).toString();
    }

    /**
     * Decompress ZIP template file
     *
     * @return
     */
    private boolean unzipTemplate() {
        boolean result = false;
        this.makeTemplateDirectory();
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            InputStream is = new FileInputStream(this.localFilePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator makes the prefix check match only paths inside the directory.
            // For example, /t/abc/ does not match /t/abcd/x.
            String templateDirCanonical = new File(this.getTemplateDir()).getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // Skip entries that would be extracted outside the template directory
                if (!new File(this.getTemplateDir(), filename).getCanonicalPath().startsWith(templateDirCanonical)) {
                    zis.closeEntry();
                    continue;
                }

                // Need to create directories if not exists
                if (ze.isDirectory()) {
                    File fmd = new File(this.getTemplateDir() + "/" + filename);
                    fmd.mkdirs();
                    continue;
                }

                // An IOException on any entry ends the whole extraction and returns false. Files
                // already written stay on disk.
                fout = new FileOutputStream(this.getTemplateDir() + "/" + filename);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zis);
        }

        return result;
    }

    /**
     * Создание директории для распакованных файлов шаблона
     */
    private void makeTemplateDirectory() {
        File fmd = new File(this.getTemplateDir());
        fmd.mkdirs();
    }

    /**
     * Директорий распакованного шаблона
     *
     * @return
     */
    private String getTemplateDir() {
        // With getLocalDirPath() returning /x/ and localFilePath /x/list.zip, this gives /x/list.
        return this.getLocalDirPath() + this.getTemplateName();
    }

    /**
     * Имя папки где распакованы js файлы
     *
     * @return
     */
    private String getTemplateName() {
        String name = FilenameUtils.getBaseName(this.localFilePath);
        return name;
    }

    /**
     * Notify observers that content is here
     */
    @Override
    public void readCachedContent() {
        // A null toNotify is only logged. The notification is still sent.
        if (this.toNotify==null) {
            Log.e("DownloadThread","Shouldn't be null in here");
        }
        this.sendContentLoadedNotification();
    }

    @Override
    public Boolean needsDownload() {
        // A missing archive forces a download regardless of what the parent decides.
        if (doesTemplateFileExists()) {
            return super.needsDownload();
        } else {
            return true;
        }
    }

    /**
     * Gets a value indicating whether template file exists.
     * @return <code>true</code> if file exists, otherwise <code>false</code>
     */
    public Boolean doesTemplateFileExists() {
        Boolean b = false;
        if (this.getLocalFilePath() != null) {
            File file = new File(this.getLocalFilePath());
            b = file.exists();
        }
        return b;
    }

    @Override
    protected void Download() {
        super.Download();
        HttpConnection conn = new HttpConnection(this.downloadHandler, this);
        conn.bitmap(this.url);
    }
}
