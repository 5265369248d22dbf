package com.mivorio.dev230101.app298737;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP.
 */
public final class DownloadUtils {

    /**
     * Receives the size and progress of a download, and can stop it.
     */
    public interface Listener {
        int getBufferSize();
        void setTotalBytes(long totalBytes);
        /**
         * Called after each full buffer is written. Returning true stops the download.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * The data is written to a ".part" file next to toFile, which replaces toFile only when the
     * download completes. An HTTP error or a MIME type in unacceptableMimeTypes throws
     * IOException; a stop from the listener returns normally. Neither leaves a file behind, and
     * an existing toFile is kept.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        boolean completed = false;
        try {
            if(acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int responseCode = connection.getResponseCode();
            if(responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            // The parameters after ';' (such as the charset) are ignored
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }

            // The total is set first, as the buffer size may depend on it
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long progressBytes = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                boolean stopped = false;
                boolean endOfStream = false;
                while(!stopped && !endOfStream) {
                    // Fill the buffer, so progress is reported once per buffer
                    int count = 0;
                    while(count < buffer.length) {
                        int read = in.read(buffer, count, buffer.length - count);
                        if(read == -1) {
                            endOfStream = true;
                            break;
                        }
                        count += read;
                    }
                    if(count > 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        stopped = listener.onProgress(progressBytes);
                    }
                }
                completed = !stopped;
            }
            finally {
                out.close();
                in.close();
            }

            // The rename replaces an existing file
            if(completed && !partFile.renameTo(toFile)) {
                completed = false;
                throw new IOException("Unable to write " + toFile);
            }
        }
        finally {
            if(!completed) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }
}
