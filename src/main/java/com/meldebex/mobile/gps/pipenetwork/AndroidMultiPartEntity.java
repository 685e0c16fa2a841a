/*
 * Lets a multipart HTTP upload report progress: each write of the request body passes through a
 * counting stream that reports the running byte total to a ProgressListener. The counter lives in
 * a new stream for every writeTo call, so each write of the entity counts from zero.
 */
package com.meldebex.mobile.gps.pipenetwork;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class AndroidMultiPartEntity extends MultipartEntity {

	    private final ProgressListener listener;

	    public AndroidMultiPartEntity(final ProgressListener listener) {
	        super();
	        this.listener = listener;
	    }

	    public AndroidMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
	        super(mode);
	        this.listener = listener;
	    }

	    public AndroidMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset,
	            final ProgressListener listener) {
	        super(mode, boundary, charset);
	        this.listener = listener;
	    }

	    /**
	     * Wraps the target stream so the parent's body serialisation is counted without changing
	     * what is written.
	     */
	    @Override
	    public void writeTo(final OutputStream outstream) throws IOException {
	        super.writeTo(new CountingOutputStream(outstream, this.listener));
	    }

	    public static interface ProgressListener {
	        /**
	         * Receives the cumulative number of bytes written so far, not the size of the latest
	         * chunk.
	         */
	        void transferred(long num);
	    }

	    public static class CountingOutputStream extends FilterOutputStream {

	        private final ProgressListener listener;
	        private long transferred;

	        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
	            super(out);
	            this.listener = listener;
	            this.transferred = 0;
	        }

	        @Override
	        public void write(byte[] b, int off, int len) throws IOException {
	           out.write(b, off, len);
	            this.transferred += len;
	            // The listener is called after every write and must be non-null, or the first
	            // write throws.
	            this.listener.transferred(this.transferred);
	        }

	        @Override
	        public void write(int b) throws IOException {
	            out.write(b);
	            this.transferred++;
	            this.listener.transferred(this.transferred);
	        }
	    }

}
