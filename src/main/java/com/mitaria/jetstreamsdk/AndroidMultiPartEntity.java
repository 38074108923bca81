/*
 * Wraps the stream that writeTo is given, so every write first goes to the real stream and then
 * adds its length to a running total that is passed to the ProgressListener. The listener gets the
 * cumulative count, not the size of each chunk, so writes of 4096 and then 100 bytes report 4096
 * and then 4196. The total starts again at zero on each writeTo call.
 */
package com.mitaria.jetstreamsdk;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener the running count of bytes written while it is sent.
 */
public class AndroidMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public AndroidMultiPartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// This writes straight to the wrapped stream instead of calling
				// FilterOutputStream's array write. That method would call write(int) once per
				// byte, which would count every byte twice and call the listener once per byte.
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

	public interface ProgressListener {
		void transferred(long num);
	}
}
