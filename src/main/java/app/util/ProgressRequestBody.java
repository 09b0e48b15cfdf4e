/*
 * Wraps an in-memory byte array as an OkHttp request body that writes it in 64-byte chunks and
 * reports upload progress as a percentage. After each chunk, writeTo posts an UpdateProgressTask
 * to the main thread, and that task calls the listener with the share written so far.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private final byte[] data;
    private final String contentType;
    private final ProgressListener listener;

    public ProgressRequestBody(byte[] data, String contentType, ProgressListener listener) {
        super();
        this.contentType = contentType;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        // Taken as long so that written * 100 cannot overflow int arithmetic for large payloads.
        long total = data.length;
        long written = 0;

        int count;
        byte[] buffer = new byte[64];

        // Posting through the main looper runs every listener call on the UI thread, whichever
        // thread OkHttp uses to write.
        Handler handler = new Handler(Looper.getMainLooper());

        try (InputStream in = new ByteArrayInputStream(data)) {
            while ((count = in.read(buffer)) != -1) {
                // Reports the share sent up to and including this chunk, so the last chunk gives
                // 100. Example: 320 of 1280 bytes gives 25. An empty array never enters the loop,
                // so total is never zero in the division.
                written += count;
                sink.write(buffer, 0, count);
                // Each task holds its own copy of the counts, so a callback reports the progress
                // at posting time, not a later value.
                handler.post(new UpdateProgressTask(written, total));
            }
        }
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType + "/*");
    }

    public interface ProgressListener {
       void onProgress(int progress);
    }

    private class UpdateProgressTask implements Runnable {

        private final long written;
        private final long total;

        UpdateProgressTask(long written, long total) {
            this.written = written;
            this.total = total;
        }

        @Override
        public void run() {
            listener.onProgress((int) (written * 100 / total));
        }
    }
}
