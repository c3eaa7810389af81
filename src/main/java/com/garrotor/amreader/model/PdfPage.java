/*
 * Describes one PDF page of an issue and offers static helpers that place issue files on disk and
 * test whether a downloaded file is there. An instance keeps the page's remote URL and local path,
 * which getFolder and getFileName split. getIssueFolder builds every issue folder from the
 * application's issues path, and Issue uses it for its cover images, so both share one layout.
 * checkFile is the single existence test; fileExists and isPdfAvailable pass their arguments
 * straight through to it.
 */
package com.garrotor.amreader.model;

import com.garrotor.amreader.ReaderApplication;

import java.io.File;
import java.io.Serializable;

/** A PDF page of an issue, as the issue JSON lists it. Its page index is also its id, position and PDF index. */
public class PdfPage implements Serializable {
    private String issueId, fileUrl, localPath, folioNumber, checksum, imagePath, text, downloadParam;
    private int pageIndex;
    private boolean preview;

    /**
     * All four getters return pageIndex, which is 0 until setPageIndex is called.
     */
    public int getId() { return pageIndex; }
    public int getIndex() { return pageIndex; }
    public int getPageNumber() { return pageIndex; }
    public int getPdfIndex() { return pageIndex; }
    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }
    public void setIssueId(String issueId) { this.issueId = issueId; }
    public void setFolioNumber(String folioNumber) { this.folioNumber = folioNumber; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public String getUrl() { return fileUrl; }
    public String getPdfUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public String getDownloadParam() { return downloadParam; }
    public String getFilePath() { return localPath; }
    public String getPdfPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    /**
     * localPath must be set first, since new File(null) throws NullPointerException. Example:
     * a/b/p3.pdf gives folder a/b/ and name p3.pdf.
     */
    public String getFolder() { return new File(localPath).getParent() + "/"; }
    public String getFileName() { return new File(localPath).getName(); }
    /**
     * isFree and isPreviewPage read the same preview flag.
     */
    public boolean isFree() { return preview; }
    public boolean isPreviewPage() { return preview; }
    public void setPreview(boolean preview) { this.preview = preview; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    /** Text of a text-only page (the preview's closing page). */
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }

    /** The issue's folder, ending in a separator. */
    public static String getIssueFolder(String issueId) {
        // Example: issue id 42 gives the issues path, then /42/; the trailing slash lets callers
        // append a file name directly.
        return ReaderApplication.getInstance().getIssuesPath() + "/" + issueId + "/";
    }

    public static String getFolderPath(String issueId) { return getIssueFolder(issueId); }
    public static String getIssuePath(String issueId) { return getIssueFolder(issueId); }

    /**
     * Whether the file is on disk: path is the file itself, or its folder with name in it,
     * or (a URL and) name is the file's absolute path. Empty files count only with allowEmpty.
     */
    public static boolean checkFile(String path, String name, boolean allowEmpty) {
        // A null path becomes an empty File, which is never a file, so the name alone decides.
        File file = new File(path == null ? "" : path);
        // name is tried only when path alone is not a file: an absolute name replaces the path,
        // while a relative one is resolved inside it, so path a/issue/ with name p1.pdf tests
        // a/issue/p1.pdf.
        if (!file.isFile() && name != null) {
            file = new File(name).isAbsolute() ? new File(name) : new File(file, name);
        }
        // A zero-byte file returns false unless allowEmpty is true.
        return file.isFile() && (allowEmpty || file.length() > 0);
    }

    public static boolean fileExists(String folder, String name, boolean allowEmpty) { return checkFile(folder, name, allowEmpty); }
    /**
     * Passes url as the path and path as the name; a URL is not a file on disk, so the result
     * rests on the name check.
     */
    public static boolean isPdfAvailable(String url, String path, boolean allowEmpty) { return checkFile(url, path, allowEmpty); }
}
