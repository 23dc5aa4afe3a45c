/*
 * Calls a JSON web service and downloads files, turning every outcome into either a result or a
 * short error-code string. Codes starting with ':' count as recoverable; sendRequestRaw retries
 * only those, up to MAX_RETRIES times with a 100 ms pause, while downloadFile retries any error
 * unless the DownloadManager reports cancellation. sendRequest prepends the service base URL to a
 * relative path and turns a "Message" value in the parsed JSON into an '@' code, whose text
 * getErrorDescription shows verbatim. downloadFile streams a GET into a local file through
 * RandomAccessFile and resumes from the file's existing length with a Range header. Every attempt
 * builds a new client through getHttpClient, and a shared counter in the app state numbers each
 * call for its log lines.
 */
package app.project.providers;

import app.project.App;
import app.project.R;
import app.project.misc.CustomSocketFactory;
import app.project.utils.ObjUtils;
import app.project.utils.SysUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Api {
    /**
     * The first character classifies a code: ':' marks recoverable codes that isRecoverableError
     * accepts and sendRequestRaw retries, and '!' marks final ones; getErrorDescription also
     * accepts '@' followed by a literal message.
     */
    public static final String ERROR_NO_CONNECTION = ":NoConnection";
    public static final String ERROR_UNKNOWN = ":Unknown";
    public static final String ERROR_PARSE = ":Parse";
    public static final String ERROR_WRITE = ":Write";
    public static final String ERROR_FORBIDDEN = "!Forbidden";
    public static final String ERROR_NOT_FOUND = "!NotFound";
    public static final String ERROR_INTERNAL = "!Internal";
    public static final String ERROR_CANCELLED = "!Cancelled";

    public static final String EXTRA_ERROR = "EXTRA_ERROR";

    protected static final String CHARSET_UTF8 = "UTF-8";

    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String ENCODING_GZIP = "gzip";
    protected static final String HEADER_CONTENT_RANGE = "Content-Range";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Caps attempts in both sendRequestRaw and downloadFile, so one call makes at most 5 requests.
     */
    protected static final int MAX_RETRIES = 5;

    protected static final String PREVIEW_SUFFIX = ".avi";

    /**
     * Seconds; getHttpClient multiplies by 1000 because HttpConnectionParams takes milliseconds,
     * giving 60 s to connect and 300 s of read inactivity before SocketTimeoutException.
     */
    protected static final int CONNECTION_TIMEOUT_SECONDS = 60;
    protected static final int SO_TIMEOUT_SECONDS = 300;

    /**
     * Runs at execute time, after the caller's headers are added, so an Accept-Encoding supplied
     * in the headers map is left as it is.
     */
    protected static final HttpRequestInterceptor GZIP_REQUEST_INTERCEPTOR = new HttpRequestInterceptor() {
        public void process(final HttpRequest request, final HttpContext context) {
            if (!request.containsHeader(HEADER_ACCEPT_ENCODING))
                request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
        }
    };

    /**
     * If any element of Content-Encoding names gzip (case-insensitive), swaps in an
     * InflatingEntity so EntityUtils.toString in sendRequestRaw reads decompressed text; returning
     * after the first match keeps the entity from being wrapped twice.
     */
    protected static final HttpResponseInterceptor GZIP_RESPONSE_INTERCEPTOR = new HttpResponseInterceptor() {
        public void process(final HttpResponse response, final HttpContext context) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final Header encoding = entity.getContentEncoding();
                if (encoding != null) {
                    for (HeaderElement element : encoding.getElements()) {
                        if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                            SysUtils.log("Api.GZIP_RESPONSE_INTERCEPTOR:ungzip");
                            response.setEntity(new InflatingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * The sku is concatenated unescaped between a fixed prefix on port 81 and PREVIEW_SUFFIX.
     */
    public static String getPreviewUrl(String tourSku) {
        return "http://api.tours.example:81/tours_intro/" + tourSku + PREVIEW_SUFFIX;
    }

    /**
     * Relative path meant for sendRequest, which prepends the base URL.
     */
    public static String getTourApiPath(String tourSku)
    {
        return "DownloadService.svc/download/" + tourSku;
    }

    /**
     * audioPath is appended directly after the sku with no separator, so it has to carry its own
     * leading '/' if one is needed.
     */
    public static String getAudioUrl(String tourSku, String audioPath)
    {
        return "http://api.tours.example/DownloadService.svc/download/" + tourSku + audioPath;
    }

    public static void showErrorToast(String error) {
        SysUtils.showToast(getErrorDescription(error));
    }

    public static String getErrorDescription(String error) {
        App app = App.self;
        return error == null ? "[null]" :
                ERROR_NO_CONNECTION.equals(error) ? app.getString(R.string.app_api_error_no_connection) :
                ERROR_PARSE.equals(error) || ERROR_NOT_FOUND.equals(error) || ERROR_FORBIDDEN.equals(error) ?
                        app.getString(R.string.app_api_error_server) :
                        error.length() != 0 && error.charAt(0) == '@' ? error.substring(1) :
                                app.getString(R.string.app_api_error_unknown);
    }

    /**
     * Synchronized on the class so concurrent calls get distinct numbers; pre-increment means the
     * first call returns the stored value plus 1.
     */
    protected static synchronized long getRequestNumber() {
        return ++ App.self.state.internalRequestNumber;
    }

    /**
     * Builds a new client with its own thread-safe connection manager on every call: plain sockets
     * for http on 80, CustomSocketFactory for https on 443. Callers create one per attempt, so no
     * pooled connection carries over between attempts.
     */
    protected static synchronized DefaultHttpClient getHttpClient(boolean gzipSupport) {
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", new CustomSocketFactory(), 443));

        final HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT_SECONDS * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT_SECONDS * 1000);

        final ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        final DefaultHttpClient client = new DefaultHttpClient(cm, httpParams);

        // sendRequestRaw passes true; downloadFile passes false, so Content-Length and byte ranges
        // refer to the raw file bytes it writes.
        if (gzipSupport) {
            client.addRequestInterceptor(GZIP_REQUEST_INTERCEPTOR);
            client.addResponseInterceptor(GZIP_RESPONSE_INTERCEPTOR);
        }

        return client;
    }

    /**
     * Presents a gzip-compressed entity as its decompressed stream.
     */
    protected static class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        /**
         * -1 means unknown length, because the compressed Content-Length no longer matches the
         * inflated byte count.
         */
        @Override
        public long getContentLength() {
            return -1;
        }
    }

    /**
     * Holds either a parsed JSON value or an error code, plus response headers copied in on
     * request.
     */
    public static class Response
    {
        protected String error = null;
        protected Object result = null;
        protected HashMap<String, String> headers = null;

        /**
         * With isError the string is stored as the code; otherwise it is parsed strictly as JSON,
         * and a failure sets ERROR_PARSE with result left null. A null input with isError false
         * leaves both null, which sendRequestRaw treats like a failed parse.
         */
        public Response(String inputOrError, boolean isError)
        {
            if (isError)
                error = inputOrError;
            else
                if (inputOrError != null)
                    try
                    {
                        result = JSONValue.parseStrict(inputOrError);
                    }
                    catch (Exception ex)
                    {
                        error = ERROR_PARSE;
                    }
        }

        public void setError(String error)
        {
            this.error = error;
        }

        public String getError()
        {
            // An empty string counts as no error, so setError("") clears the error for callers of
            // getError.
            return error != null && error.length() != 0 ? error : null;
        }

        public Object getResult()
        {
            return result;
        }


        /**
         * True only for ':' codes (NoConnection, Unknown, Parse, Write); '!' codes, '@' messages,
         * empty and null are final.
         */
        public boolean isRecoverableError()
        {
            return error != null && error.length() != 0 && error.charAt(0) == ':';
        }

        /**
         * The map is created lazily on the first put, and a repeated key overwrites the earlier
         * value.
         */
        public void putHeader(String key, String value) {
            if (headers == null)
                headers = new HashMap<String, String>();
            headers.put(key, value);
        }

        public String getHeader(String key) {
            return headers == null ? null : headers.get(key);
        }
    }

    public static Response sendRequest(String apiPath, JSONObject rq) {
        return sendRequest(apiPath, rq, null);
    }

    /**
     * After sendRequestRaw has finished retrying, a successful result that yields a non-null
     * "Message" becomes an '@' error; being non-recoverable, it is never retried and its text goes
     * to the user unchanged.
     */
    public static Response sendRequest(String apiPath, JSONObject rq, String[] responseHeaders) {
        Response rs = sendRequestRaw("http://api.tours.example/" + apiPath, rq, null, responseHeaders);
        if (rs.getError() == null) {
            //is there some server error predefined signaling?
            String error = ObjUtils.asString(rs.getResult(), "Message", null);
            if (error != null)
                rs.setError("@" + error); //show messages to user
        }
        return rs;
    }

    public static Response sendRequestRaw(String topUrl) {
        return sendRequestRaw(topUrl, null, null, null, false);
    }

    public static Response sendRequestRaw(String topUrl, JSONObject rq) {
        return sendRequestRaw(topUrl, rq, null, null, false);
    }

    public static Response sendRequestRaw(String topUrl, JSONObject rq, Map<String, String> headers) {
        return sendRequestRaw(topUrl, rq, headers, null, false);
    }

    public static Response sendRequestRaw(String topUrl, JSONObject rq, Map<String, String> headers, String[] responseHeaders) {
        return sendRequestRaw(topUrl, rq, headers, responseHeaders, false);
    }

    /**
     * use this method only to send really small web requests
     * use downloadFile method to send big requests
     */
    public static Response sendRequestRaw(String topUrl, JSONObject rq, Map<String, String> headers, String[] responseHeaders, boolean forcePost) {
        // Taken once per call, so every retry of one call logs the same number.
        long reqNum = getRequestNumber();
        String rsTxt;
        int rsCode;
        // Overwritten on each pass; returned as is only if the loop never runs.
        Response rs = new Response(ERROR_UNKNOWN, true);
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                final DefaultHttpClient httpClient = getHttpClient(true);
                // GET only when there is no body and forcePost is false; forcePost with a null rq
                // sends a POST with an empty body.
                HttpRequestBase httpRequest = rq == null && !forcePost ? new HttpGet(topUrl) : new HttpPost(topUrl);
                if (!(rq == null && !forcePost)) { //Post
                    StringEntity body = new StringEntity(rq == null ? "" : rq.toString(), CHARSET_UTF8);
                    ((HttpPost)httpRequest).setEntity(body);
                }
                // JSON content type is the default unless the caller's map contains that exact
                // key; the caller's entries are then appended with addHeader.
                if (headers == null || !headers.containsKey(HEADER_CONTENT_TYPE))
                    httpRequest.addHeader(HEADER_CONTENT_TYPE, "application/json");
                if (headers != null)
                    for (Map.Entry<String, String> e : headers.entrySet())
                        httpRequest.addHeader(e.getKey(), e.getValue());
                HttpResponse resp = httpClient.execute(httpRequest);
                rsCode = resp.getStatusLine().getStatusCode();
                // Reads the whole body into memory, which is why this path is meant for small
                // requests. The body is parsed whatever the status, so a JSON body sent with
                // status 500 still comes back as a result.
                rsTxt = EntityUtils.toString(resp.getEntity(), CHARSET_UTF8); //to proceed via json
                rs = new Response(rsTxt, false);
                // A Response built from a body can only carry ERROR_PARSE, so this branch is taken
                // exactly when the body parsed to non-null JSON; only then are the first values of
                // the requested headers copied.
                if (rs.getError() != null && !ERROR_PARSE.equals(rs.getError()) || rs.getResult() != null) {
                    if (responseHeaders != null)
                        for (String headerKey : responseHeaders) {
                            Header[] h = resp.getHeaders(headerKey);
                            if (h.length != 0)
                                rs.putHeader(headerKey, h[0].getValue());
                        }
                } else if (rsCode == 401 || rsCode == 403) {
                    // The body was not usable JSON: 401/403 become ERROR_FORBIDDEN and 404
                    // ERROR_NOT_FOUND, both final; any other status keeps ERROR_PARSE and is
                    // retried.
                    rs = new Response(ERROR_FORBIDDEN, true);
                } else if (rsCode == 404) {
                    rs = new Response(ERROR_NOT_FOUND, true);
                }
            }
            catch (UnknownHostException ex)
            {
                // DNS, socket, timeout and protocol failures all map to ERROR_NO_CONNECTION and
                // are retried; the final catch maps anything else to ERROR_UNKNOWN, also retried,
                // and logs the exception object too.
                SysUtils.logf("Api.sendRequestRaw[", reqNum, "]: ", ex.toString());
                rs = new Response(Api.ERROR_NO_CONNECTION, true);
            }
            catch (SocketException ex) {
                SysUtils.logf("Api.sendRequestRaw[", reqNum + "]: ", ex.toString());
                rs = new Response(ERROR_NO_CONNECTION, true);
            }
            catch (SocketTimeoutException ex) {
                SysUtils.logf("Api.sendRequestRaw[", reqNum, "]: ", ex.toString());
                rs = new Response(ERROR_NO_CONNECTION, true);
            }
            catch (ConnectTimeoutException ex) {
                SysUtils.logf("Api.sendRequestRaw[", reqNum, "]: ", ex.toString());
                rs = new Response(ERROR_NO_CONNECTION, true);
            }
            catch (ClientProtocolException ex) {
                SysUtils.logf("Api.sendRequestRaw[", reqNum, "]: ", ex.toString());
                rs = new Response(ERROR_NO_CONNECTION, true);
            }
            catch (Exception ex) {
                SysUtils.logf("Api.sendRequestRaw[", reqNum, "]: ", ex.toString(), ex);
                rs = new Response(ERROR_UNKNOWN, true);
            }
            // Pauses 100 ms after every recoverable failure, including the last. Example: three
            // UnknownHostExceptions then a JSON reply make 4 requests and 3 pauses; five timeouts
            // return ERROR_NO_CONNECTION after 5 requests.
            if (rs.isRecoverableError())
            {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ignored) {
                }
            }
            else
                break;
        }
        return rs;
    }

    /**
     * Progress and cancellation hooks: onDownloadStarted fires at every attempt,
     * onTotalSizeRetrieved once the size is known, and onPartDownloaded first with the bytes
     * already on disk and then with each chunk. isCancelled is polled before each attempt, after
     * each read and after each failure.
     */
    public interface DownloadManager {
        public void onDownloadStarted();
        public void onTotalSizeRetrieved(long totalSize);
        public void onPartDownloaded(long partSize);
        public boolean isCancelled();
    }

    /**
     * @return error code, or null on success
     */
    public static String downloadFile(String localFileName, String remoteUrl, DownloadManager downloadManager) {
        return downloadFile(localFileName, remoteUrl, downloadManager, null);
    }

    /**
     * downloadManager is dereferenced at once and must not be null. Returns null only after the
     * whole remaining body has been written and the input stream closed.
     */
    public static String downloadFile(String localFileName, String remoteUrl, DownloadManager downloadManager, Map<String, String> headers) {
        long reqNum = getRequestNumber();
        // Reads in 1 KB chunks, so onPartDownloaded fires once per read of up to 1024 bytes.
        byte[] buffer = new byte[1024];
        // Each attempt overwrites this; it becomes null only on a complete download.
        String error = ERROR_UNKNOWN; //any error is retried
        for (int i = 0; i < MAX_RETRIES; i++) {
            // Checked before each attempt, so a manager that is already cancelled causes no
            // request at all.
            if (downloadManager.isCancelled()) {
                error = ERROR_CANCELLED;
                break;
            }
            downloadManager.onDownloadStarted();
            try {
                final DefaultHttpClient httpClient = getHttpClient(false);
                HttpGet httpRequest = new HttpGet(remoteUrl);
                if (headers != null)
                    for (Map.Entry<String, String> e : headers.entrySet())
                        httpRequest.addHeader(e.getKey(), e.getValue());
                File destFile = new File(localFileName);
                // Resumes at the current file length, e.g. a 4096-byte file sends "Range:
                // bytes=4096-".
                if (destFile.exists()) //resume from the already downloaded part
                    httpRequest.addHeader("Range", "bytes=" + destFile.length() + "-");
                HttpResponse resp = httpClient.execute(httpRequest);
                int rsCode = resp.getStatusLine().getStatusCode();
                // 200 is a full body and 206 a partial one; other statuses go to the else branch.
                if (rsCode == 200 || rsCode == 206) { //Ok or Partial Content
                    long lengthServed = 0;
                    long lengthTotal = 0;
                    // Drops the first 6 characters ("bytes ") and splits the rest. Example: "bytes
                    // 4096-9999/10000" gives lengthServed 4096 and lengthTotal 10000; with no
                    // header both stay 0.
                    Header[] h = resp.getHeaders(HEADER_CONTENT_RANGE);
                    if (h.length != 0) {
                        String contentRangeString = h[0].getValue();
                        if (contentRangeString.length() > 6) {
                            String[] contentRanges = contentRangeString.substring(6).split("-");
                            lengthServed = Long.valueOf(contentRanges[0]);
                            if (contentRanges.length > 1) {
                                String[] endRanges = contentRanges[1].split("/");
                                if (endRanges.length > 1) //if not - Content-Length stands for this data
                                    lengthTotal = Long.valueOf(endRanges[1]);
                            }
                        }
                    }
                    // A zero offset while a file exists means the server is sending the body from
                    // the start, e.g. a 200 that ignored Range, so the partial file is removed and
                    // writing restarts from byte 0.
                    if (lengthServed == 0 && destFile.exists()) //server don't support partial content - let's restart
                        destFile.delete();
                    // Bytes this response will carry; -1 (unknown) or 0 is treated as ERROR_PARSE
                    // and retried.
                    long lengthRemaining = resp.getEntity().getContentLength();
                    if (lengthRemaining <= 0) {
                        httpRequest.abort();
                        error = ERROR_PARSE;
                    } else {
                        // Without a total from Content-Range the body length is the total, e.g. a
                        // fresh 200 with Content-Length 10000 gives 10000.
                        if (lengthTotal <= 0)
                            lengthTotal = lengthRemaining;
                        // A file already holding at least the total, e.g. 10000 bytes when the
                        // total is 10000, cannot be resumed, so it is deleted and the next attempt
                        // starts over.
                        if (destFile.exists() && destFile.length() >= lengthTotal) {
                            // somehow invalid file supposed to be downloaded (server should cancel rs otherwise)
                            destFile.delete();
                            httpRequest.abort();
                            error = ERROR_PARSE;
                        } else {
                            downloadManager.onTotalSizeRetrieved(lengthTotal);
                            // Mode "rw" recreates a file deleted above; seeking to lengthServed
                            // places the bytes at the offset the server reported.
                            RandomAccessFile os = new RandomAccessFile(destFile, "rw");
                            boolean success = true;
                            try {
                                os.seek(lengthServed);
                            } catch (IOException ex) {
                                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                                httpRequest.abort();
                                error = ERROR_WRITE;
                                success = false;
                            }
                            if (success) {
                                long lengthDownloaded = 0;
                                // Reports the resumed amount first, e.g. 4096, so progress
                                // continues from there before the per-chunk counts.
                                downloadManager.onPartDownloaded(lengthServed);
                                InputStream is = null;
                                try {
                                    is = resp.getEntity().getContent();
                                } catch (IOException ex) {
                                    SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                                    httpRequest.abort();
                                    error = ERROR_NO_CONNECTION;
                                    success = false;
                                }
                                if (success) {
                                    while (true) {
                                        int count;
                                        try {
                                            count = is.read(buffer);
                                        } catch (IOException ex) {
                                            SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                                            httpRequest.abort();
                                            error = ERROR_NO_CONNECTION;
                                            success = false;
                                            break;
                                        }
                                        // Stops at end of stream (read returns -1) or on
                                        // cancellation, which is handled right after the loop.
                                        if (count <= 0 || downloadManager.isCancelled())
                                            break;

                                        // Write to file
                                        try {
                                            os.write(buffer, 0, count);
                                        } catch (Exception ex) {
                                            SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                                            httpRequest.abort();
                                            error = ERROR_WRITE;
                                            success = false;
                                            break;
                                        }
                                        lengthDownloaded += count;
                                        downloadManager.onPartDownloaded(count);
                                    }
                                    if (success) {
                                        // A cancel mid-stream aborts the connection and keeps the
                                        // partial file, so a later call can resume from it.
                                        if (downloadManager.isCancelled()) {
                                            httpRequest.abort();
                                            error = ERROR_CANCELLED;
                                        } else {
                                            try {
                                                is.close();
                                            } catch (IOException ex) {
                                                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                                            }
                                            // Fewer bytes than Content-Length means the stream
                                            // ended early; ERROR_PARSE keeps the partial file so
                                            // the next attempt resumes via Range.
                                            if (lengthDownloaded < lengthRemaining) {
                                                error = ERROR_PARSE;
                                                success = false;
                                            } else {
                                                error = null;
                                            }
                                        }
                                    }
                                }
                                // Runs whenever the file was opened, even after failures; a close
                                // failure turns an otherwise complete download into ERROR_WRITE.
                                try {
                                    os.close();
                                } catch (IOException ex) {
                                    SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                                    if (success)
                                        error = ERROR_WRITE;
                                }
                                // Only write failures discard the file; network, short-read and
                                // cancel errors keep it for resuming.
                                if (ERROR_WRITE.equals(error))
                                    destFile.delete();
                            }
                        }
                    }
                } else {
                    // 401/403 map to ERROR_FORBIDDEN, 404 to ERROR_NOT_FOUND, any other status to
                    // ERROR_PARSE; abort releases the connection without reading the body.
                    if (rsCode == 401 || rsCode == 403) {
                        error = ERROR_FORBIDDEN;
                    } else if (rsCode == 404) {
                        error = ERROR_NOT_FOUND;
                    } else {
                        error = ERROR_PARSE;
                    }
                    httpRequest.abort();
                }
            } catch (UnknownHostException ex) {
                // Same exception mapping as sendRequestRaw; RuntimeException, such as a
                // NumberFormatException from Long.valueOf on a malformed Content-Range, becomes
                // ERROR_UNKNOWN.
                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                error = ERROR_NO_CONNECTION;
            }
            catch (SocketException ex) {
                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                error = ERROR_NO_CONNECTION;
            }
            catch (SocketTimeoutException ex) {
                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                error = ERROR_NO_CONNECTION;
            }
            catch (ConnectTimeoutException ex) {
                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                error = ERROR_NO_CONNECTION;
            }
            catch (ClientProtocolException ex) {
                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                error = ERROR_NO_CONNECTION;
            }
            catch (RuntimeException ex) {
                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                error = ERROR_UNKNOWN;
            }
            catch (Exception ex) {
                SysUtils.logf("Api.downloadFile[", reqNum, "]: ", ex.toString());
                error = ERROR_UNKNOWN;
            }
            // Unlike sendRequestRaw, every non-null error is retried, even final '!' ones, e.g. a
            // 404 makes five requests before ERROR_NOT_FOUND is returned. A cancellation seen here
            // replaces whatever error was set and stops the loop.
            if (error == null)
                break;
            else {
                if (downloadManager.isCancelled()) {
                    error = ERROR_CANCELLED;
                    break; //this should override all critical errors
                }
                else
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ignored) {
                    }
            }
        }
        // Null on success; otherwise the error from the last attempt, or ERROR_CANCELLED.
        return error;
    }

}
