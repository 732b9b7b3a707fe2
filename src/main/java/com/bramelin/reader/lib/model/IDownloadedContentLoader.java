package com.bramelin.reader.lib.model;

/**
 * Listener waiting for a content download: told once when the content is loaded or has failed.
 */
public interface IDownloadedContentLoader {

    void onContentLoaded(IContent content);

    void onDownloadError(IContent content, Exception ex);
}
