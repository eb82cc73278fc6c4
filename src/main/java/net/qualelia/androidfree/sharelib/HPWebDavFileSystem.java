package net.qualelia.androidfree.sharelib;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.qualelia.androidfree.HPLog;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.IPropFindHandler;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;

/**
 * WebDAV-backed IHPFileSystem rooted at rootURL. File paths are resolved against rootURL, and
 * requests go through one HttpClient that is created on first use and authenticated with the given
 * credentials.
 */
public class HPWebDavFileSystem implements IHPFileSystem {
  private URL rootURL;
  private HttpClient client;
  private Credentials credentials;
  private HPFile currentDirectory;
  /**
   * Creates the shared client on first call, so callers such as the thumbnail fetcher get the same
   * client that the operations use.
   */
  public HttpClient getClient() {
    initClient();
    return client;
  }

  public HPWebDavFileSystem(URL rootURL, Credentials credentials) {
    this.rootURL = rootURL;
    this.credentials = credentials;
  }
  @Override
  public HPAsyncThumbnailFetcher createThumbnailFetcher() {
    return new HPAsyncThumbnailFetcher(getID(), getClient());
  }
  @Override
  public void close() {
  }
  @Override
  public boolean isLocalFS() {
    return false;
  }
  @Override
  public String getID() {
    // Derives an ID from the root path alone, so host and port play no part. After stripSlashes,
    // "u@x/docs" becomes "u-x.docs".
    return HPUtils.stripSlashes(rootURL.getPath()).replaceAll("/", ".").replace('@',
        '-');
  }
  @Override
  public synchronized HPFile getCurrentDirectory() {
    if (currentDirectory == null) {
      currentDirectory = new HPFile(this, rootURL, "/");
    }
    return currentDirectory;
  }
  @Override
  public synchronized void setCurrentDirectory(HPFile newdir) {
    currentDirectory = newdir;
  }
  /**
   * Operation interface. Encapsulates a (possibly) remote operation we wish to
   * perform synchronously and end with some kind of result.
   */
  private static interface Op {
    void run() throws Exception;
  }
  /**
   * Aborts before releasing so the connection is not handed back with an unread response body
   * still on it.
   */
  protected void cleanupMethod(HttpMethod method) {
    method.abort();
    method.releaseConnection();
  }
  /**
   * HTTP operation wrapper. Encapsulates environmental initialization/setup and
   * standard error handling
   * 
   * @param opdesc description of the operation (logged)
   * @param op instance of Op that provides the code for the operation
   * @return true if successful
   * @throws HPIOException in case an I/O error occurred
   */
  protected boolean wrapOperation(String opdesc, Op op) throws HPIOException {
    info("BEGIN", opdesc);
    try {
      // Must run before op.run(), because the Op bodies use the client field directly.
      initClient();
      op.run();
      return true;
    } catch (HPIOException e) {
      err("ERR", opdesc, e);
      throw e;
    } catch (Exception e) {
      err("ERR", opdesc, e);
      throw new HPIOException(e);
    } catch (Throwable t) {
      err("ERR", opdesc, t);
      return false;
    } finally {
      info("DONE", opdesc);
    }

  }
  private void initClient() {
    if (client == null) {
      this.client = HPHttpClientManager.getSharedAuthenticatedHttpClient(credentials);
    }
  }
  protected void info(String tag, String msg) {
    HPLog.d(this.getClass().getName(), HPUtils.tagmsg(tag, msg));
  }
  protected void err(String tag, String msg, Throwable cause) {
    Log.e(this.getClass().getName(), HPUtils.tagmsg(tag, msg), cause);
  }
  /**
   * Only 200, 201, 204, 206, 207 and 302 pass (a PUT answers 201 Created or 204 No Content).
   * Every other code raises an HPIOException that carries the status.
   */
  protected void checkStatus(int statusCode, String opdesc,
      HttpMethod method) throws HPIOException {
    if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY && statusCode != HttpStatus.SC_OK
        && statusCode != HttpStatus.SC_CREATED && statusCode != HttpStatus.SC_NO_CONTENT
        && statusCode != HttpStatus.SC_MULTI_STATUS && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
      HPIOException ex = new HPIOException(opdesc + " failed: "
          + statusCode + ": " + method.getStatusText());
      ex.setHTTPStatusCode(statusCode);
      throw ex;
    }
  }
  @Override
  public boolean createDirectory(HPFile dir) throws HPIOException {
    // isdir is false, so no trailing slash is added even though the target is a directory.
    final String path = resolvePath(dir, false);
    final String opdesc = "createdir: " + path;
    return wrapOperation(opdesc, new Op() {
      @Override
      public void run() throws Exception {
        MkColMethod mm = new MkColMethod(path);
        try {
          checkStatus(client.executeMethod(mm), opdesc, mm);
        } finally {
          cleanupMethod(mm);
        }
      }
    });
  }
  @Override
  public boolean deleteFile(HPFile file) throws HPIOException {
    // Uses the file's own directory flag, so directories get a trailing slash.
    final String path = resolvePath(file);
    final String opdesc = "deleteFile: " + path;
    return wrapOperation(opdesc, new Op() {
      @Override
      public void run() throws Exception {
        DeleteMethod dm = new DeleteMethod(path);
        try {
          checkStatus(client.executeMethod(dm), opdesc, dm);
        } finally {
          cleanupMethod(dm);
        }
      }
    });
  }
  /**
   * Progress listener wrapper. Basically a wrapper for the progressListener that
   * wraps the context so the caller of downloadFile/uploadFile does not need to
   * supply the local and remote files.
   * 
   * @param progressListener
   * @param context
   * @param remoteFile
   * @param direction
   * @return progress listener wrapper, or null if progressListener is null
   */
  private IHPWrappingFileTransferProgressListener wrapProgressListener(
      final IHPFileTransferProgressListener progressListener, final Object context,
      final HPFile remoteFile, final HPFileTransferDirection direction) {
    // A null listener gives null, which is passed on to the progress stream. localFile and message
    // are always null toward the caller's listener.
    return progressListener == null ? null : new IHPWrappingFileTransferProgressListener() {
      @Override
      public boolean transferredBytes(long bytesTransferred, long totalBytes) {
        return progressListener.transferredBytes(context, bytesTransferred, totalBytes, null,
            remoteFile, direction);
      }

      @Override
      public void transferFailed(long completedSize) {
        progressListener.transferFailed(context, completedSize, null, remoteFile, direction);      
      }

      @Override
      public void transferCompleted(long totalSize) {
        progressListener.transferCompleted(context, totalSize, null, remoteFile, direction);
      }
    };
  }
  @Override
  public boolean downloadFile(OutputStream localFile, HPFile remoteFile, 
      IHPFileTransferProgressListener progressListener, final Object context)
      throws HPIOException {
    final String path = resolvePath(remoteFile, false);
    final String opdesc = "downloadFile: " + path + " -> [STREAM]";
    IHPWrappingFileTransferProgressListener wrappedProgress =  wrapProgressListener(progressListener,
        context, remoteFile,
        HPFileTransferDirection.DOWNLOAD);
    // Progress totals come from remoteFile.size(), not from the response length.
    final OutputStream wrappedOutputStream = HPProgressStream.getProgressOutputStream(remoteFile
        .size(), localFile, wrappedProgress);
    return wrapOperation(opdesc, new Op() {
      @Override
      public void run() throws Exception {
        GetMethod gm = new GetMethod(path);
        try {
          // The status is checked before the body is read, so an error page is never copied into
          // localFile.
          checkStatus(client.executeMethod(gm), opdesc, gm);
          HPUtils.copyStream(gm.getResponseBodyAsStream(), wrappedOutputStream);
        } finally {
          HPLog.d("DAV", opdesc + ": Releasing connection");
          cleanupMethod(gm);
          HPLog.d("DAV", opdesc + ": Done releasing connection");
        }
      }
    });

  }

  @Override
  public HPFile fileAt(String path) {
    // Paths are made absolute from the root, so "a/b" and "/a/b" give the same file.
    return new HPFile(this, rootURL, HPUtils.addSlashPrefix(path));
  }
  @Override
  public HPFile directoryAt(String path) {
    // The trailing slash and the directory mark make resolvePath(file) treat this as a collection.
    HPFile dir = fileAt(HPUtils.addSlashSuffix(path));
    dir.markKnownDirectory();
    return dir;
  }
  @Override
  public HPFile getRootFile() {
    return fileAt("/");
  }
  /**
   * Returns the root URL
   * 
   * @return root URL
   */
  @Override
  public URL getRootURL() {
    return rootURL;
  }
  /**
   * Resolves the path of the given file relative to the root URL.
   * 
   * @param file to resolve
   * @return a URL at the location of the file, or null if it could not be
   *         resolved
   */
  @Override
  public String resolveFilePath(HPFile file) {
    String s = null;
    try {
      s = resolvePath(file);
    } catch (HPIOException e) {
    }
    return s;
  }
  protected String resolvePath(HPFile file, boolean isdir) throws HPIOException {
    // The leading slash is stripped because URL(context, spec) with a spec starting "/" would
    // replace rootURL's whole path. Without it, files would resolve outside the root.
    String path = HPUtils.stripLeadingSlash(file.getPath());
    String url = resolvePath(path);
    if (isdir)
      url = HPUtils.addSlashSuffix(url);
    return url;
  }

  protected String resolvePath(HPFile file) throws HPIOException {
    return resolvePath(file, file.isDirectory());
  }
  protected String resolvePath(String path) {
    String s;
    int iSlashes = path.indexOf("://");
    if (iSlashes != -1) {
      /*
       * Absolute path. Still encode spaces in the path part.
       */
      iSlashes = path.indexOf("/", iSlashes + 3);
      String domain = path.substring(0, iSlashes);
      String pathparts = path.substring(iSlashes).replaceAll("\\s", "%20");
      s = domain + pathparts;
    } else {
      try {
        // If rootURL lacks a trailing slash, its last path segment is replaced by path rather than
        // kept.
        s = new URL(rootURL, HPUtils.encodeURLPath(path)).toExternalForm();
      } catch (MalformedURLException e) {
        Log.e(this.getClass().getName(), "Error resolving path '" + path
            + "' with root URL: " + rootURL, e);
        s = null;
      }

    }
    return s;
  }
  
  /**
   * Get a file path from the URL, relative to the root URL. The root URL is
   * assumed to be on the left hand side of the fileURL and removed.
   * 
   * @param rootURL used for reducing the file URL; both are compared decoded
   * @param fileURL to extract the file path from
   * @return a decoded path relative to the root URL. If the fileURL did not contain the root URL, the fileURL is seen as
   * being relative to the root URL and the returned path will be the same as that URL, just decoded.
   */
  protected String getRelativePath(URL rootURL, String fileURL) {
    String rootString = HPUtils.decodeURLString(rootURL.toExternalForm());
    String fileString = HPUtils.decodeURLString(fileURL);
    return fileString.startsWith(rootString) ? HPUtils.addSlashPrefix(fileString.substring(rootString.length())) : fileString;
  }
  /**
   * Helper class for filling file objects from directory listings. Builds
   * HPDAVFile instances as it is fed with properties, skipping the listed
   * directory itself.
   */
  private class ListFilesBuilder implements IPropFindHandler {
    public ArrayList<HPFile> files = new ArrayList<HPFile>();
    /**
     * Last HREF processed.
     */
    private String lastHREF = null;
    /**
     * HPDAVFile object we're currently building
     */
    private HPDAVFile currentFile = null;
    private String decodedDirectoryURL = null;
    private boolean includeHiddenFiles = false;
    public ListFilesBuilder(String directoryURL, boolean includeHiddenFiles) {
      decodedDirectoryURL = HPUtils.decodeURLPath(directoryURL);
      this.includeHiddenFiles = includeHiddenFiles;
    }
    @Override
    public void handleProperty(String url, int statusCode, String statusLine,
        String propertyName, String propertyValue) {
      // The server's hrefs come encoded; they are decoded so that resolvePath encodes them once.
      String entryURL = resolvePath(HPUtils.decodeURLPath(url));
      // Skips the listed directory's own entry. Comparison is on decoded paths, so encoding
      // differences do not let it through.
      if (!HPUtils.pathsEqual(decodedDirectoryURL, HPUtils.decodeURLPath(entryURL))) {
        // Assumes each href's properties are contiguous. An href seen again after another one
        // starts a second file.
        if (lastHREF == null || !lastHREF.equals(entryURL)) {
          flushLastFile();
          currentFile = new HPDAVFile(HPWebDavFileSystem.this, rootURL, getRelativePath(
              rootURL, entryURL));
        }
        lastHREF = entryURL;
        currentFile.bindProperty(propertyName, propertyValue);
      }
    }

    public void flushLastFile() {
      if (currentFile != null) {
        // Hidden files are filtered here, after all properties are bound, because hidden() depends
        // on them.
        if (includeHiddenFiles || !currentFile.hidden()) {
          currentFile.fixup();
          files.add(currentFile);
        }
        currentFile = null;
      }
    }
  }
  @Override
  public List<HPFile> listFiles(HPFile directory, boolean includeHiddenFiles) throws HPIOException {
    final String directoryURL = resolvePath(directory, true);
    final String opdesc = "listFiles: " + directoryURL;
    final ListFilesBuilder builder = new ListFilesBuilder(directoryURL, includeHiddenFiles);
    wrapOperation(opdesc, new Op() {
      @Override
      public void run() throws Exception {
        // Depth 1 returns the directory and its immediate children only.
        PropFindMethod pf = new PropFindMethod(directoryURL, HPDAVConstants.DEFAULT_PROPERTIES,
            1) {
          @Override
          public boolean getFollowRedirects() {
            // Overridden so that a redirected listing is followed rather than reported as 302.
            return true;
          }
        };
        pf.setPropFindHandler(builder);
        try {
          checkStatus(client.executeMethod(pf), opdesc, pf);
        } finally {
          cleanupMethod(pf);
        }
      }
    });
    // The last file is only added once it is flushed explicitly.
    builder.flushLastFile();
    return builder.files;
  }
  @Override
  public boolean moveFile(HPFile src, HPFile target) throws HPIOException {
    final String srcURI = resolvePath(src);
    final String destURI = resolvePath(target);
    final String moveDesc = "moveFile: " + srcURI + " -> " + destURI;
    return wrapOperation(moveDesc, new Op() {
      @Override
      public void run() throws Exception {
        // true asks the server to overwrite an existing target, as in copyFile.
        MoveMethod mm = new MoveMethod(srcURI, destURI, true);
        try {
          checkStatus(client.executeMethod(mm), moveDesc, mm);
        } finally {
          cleanupMethod(mm);
        }
      }
    });
  }
  @Override
  public boolean copyFile(HPFile src, HPFile target) throws HPIOException {
    final String srcURI = resolvePath(src);
    final String destURI = resolvePath(target);
    final String opdesc = "copyFile: " + srcURI + " -> " + destURI;
    return wrapOperation(opdesc, new Op() {
      @Override
      public void run() throws Exception {
        CopyMethod cm = new CopyMethod(srcURI, destURI, true);
        try {
          checkStatus(client.executeMethod(cm), opdesc, cm);
        } finally {
          cleanupMethod(cm);
        }
      }
    });
  }
  @Override
  public HPFile statFile(HPFile file) throws HPIOException {
    final String path = resolvePath(file);
    final String opdesc = "statFile: " + path;
    final HPDAVFile statted = new HPDAVFile(this, rootURL, file.getPath());
    wrapOperation(opdesc, new Op() {
      @Override
      public void run() throws Exception {
        // Depth 0 returns the file's own properties only.
        PropFindMethod pf = new PropFindMethod(path, HPDAVConstants.DEFAULT_PROPERTIES, 0);
        pf.setPropFindHandler(new IPropFindHandler() {
          @Override
          public void handleProperty(String url, int statusCode, String statusLine,
              String propertyName, String propertyValue) {
            statted.bindProperty(propertyName, propertyValue);
          }
        });
        try {
          checkStatus(client.executeMethod(pf), opdesc, pf);
        } finally {
          cleanupMethod(pf);
        }
      }
    });
    statted.fixup();
    return statted;
  }
  @Override
  public boolean uploadFile(InputStream content, final long size, HPFile remoteFile,
      boolean overwrite, IHPFileTransferProgressListener listener, Object context)
      throws HPIOException {
    final String destURI = resolvePath(remoteFile);
    final String uploadDesc = "uploadFile: [STREAM:" + content + "] -> " + destURI;
    IHPWrappingFileTransferProgressListener wrappedProgress =  wrapProgressListener(listener, context, remoteFile,
        HPFileTransferDirection.UPLOAD);
    // Progress is reported as the PUT reads content, not as the server accepts it.
    final InputStream wrappedInputStream = HPProgressStream.getProgressInputStream(size,
        content, wrappedProgress); 
    return wrapOperation(uploadDesc, new Op() {
      @Override
      public void run() throws Exception {
        PutMethod pm = new PutMethod(destURI);
        // size is sent as the request's content length, so it must equal the number of bytes
        // content yields.
        pm.setRequestEntity(new InputStreamRequestEntity(wrappedInputStream, size));
        if (!overwrite) {
          // The server refuses (412) to replace a file that already exists.
          pm.setRequestHeader("If-None-Match", "*");
        }
        try {
          HPLog.d("DAV", "[COMMENCE] " + uploadDesc);
          checkStatus(client.executeMethod(pm), uploadDesc, pm);
        } finally {
          HPLog.d("DAV", "[END] " + uploadDesc);
          cleanupMethod(pm);
        }
      }
    });
  }
}
