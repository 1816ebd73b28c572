/*
 * Multipart HTTP entity that reports upload progress. writeTo wraps the destination stream in a
 * CountingOutputStream, which forwards bytes in slices of at most 20. After each slice it calls
 * the ProgressListener with the entity's count and the running total written so far. count is only
 * ever set through setCount, so the listener's first argument is whatever the caller stored there
 * before the upload.
 */
package org.brileno.lib.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity{
	private long count;
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
	private final ProgressListener progressListener;

    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.progressListener = listener;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.progressListener = listener;
    }

    public CustomMultiPartEntity(HttpMultipartMode mode, String boundary, Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.progressListener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counting stream is made on each call, so the transferred total restarts at zero
        // every time the entity is written.
        super.writeTo(new CountingOutputStream(this,outstream, this.progressListener));
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;
        private CustomMultiPartEntity entity;
        /**
         * Bounds the size of each forwarded slice, so a large buffer produces many progress
         * callbacks rather than one.
         */
        private static final int MIN_UPLOAD_UNIT = 20;//每次上传发送的量的单位
        public CountingOutputStream(CustomMultiPartEntity entity,final OutputStream out,final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.entity = entity;
            transferred = 0;
        }

        /**
         * With off=0 and len=45, the loop writes 20, 20 and then 5 bytes, reporting totals of 20,
         * 40 and 45. A len of 20 or less goes out in one write with one callback.
         */
        public void write(byte[] b, int off, int len) throws IOException{
        	//每次只发送固定量的流数据，并累加发送流的总量
        	int sum = len;
        	if(sum>MIN_UPLOAD_UNIT){
        		for(int i=off;i<off + len;){
        			if(i + MIN_UPLOAD_UNIT <= off + len){
        				out.write(b, i, MIN_UPLOAD_UNIT);
        				transferred += MIN_UPLOAD_UNIT;
        				this.listener.transferred(entity.getCount(), this.transferred);
        				i+=MIN_UPLOAD_UNIT;
        			}else{
        				// The bytes left when fewer than a full slice remain. Writing them and
        				// breaking ends the loop at off + len exactly.
        				int unitNum = off + len - i;
        				out.write(b, i, unitNum);
        				transferred += unitNum;
        				this.listener.transferred(entity.getCount(), this.transferred);
        				break;
        			}
        		}
        	}else{
        		out.write(b, off, len);
            	transferred += len;
            	this.listener.transferred(entity.getCount(), this.transferred);
        	}
        }

        /**
         * Single bytes count one each and trigger a callback every time.
         */
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(entity.getCount(), this.transferred);
        }
    }

    public static interface ProgressListener {
        void transferred(long totalNum,long num);
    }
}
