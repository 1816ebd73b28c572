/*
 * Uploads a file as a multipart POST and returns the response body as text. uploadResources reads
 * the whole file into memory with getBytesFromFile. It adds a socketId text part and the file
 * bytes under the caller's field name. It then sends the request with a new DefaultHttpClient on
 * the calling thread, blocking until the server answers. Progress reaches the listener through
 * CustomMultiPartEntity, whose total is set from the file length.
 */
package org.brileno.lib.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadFileUtil {

	/**
	 * 上传文件。
	 * @param context
	 * @param basicUrl
	 * @param file
	 * @return
	 */
	public static String uploadResources(Context context,String basicUrl,String socketId,
			File file,String mime,String fileKey,CustomMultiPartEntity.ProgressListener progessListener) {
		// Stays null on each failure path handled below, so the caller gets null for an unreadable
		// file, an encoding error or a transport exception.
		String responseJson = null;
		HttpPost httpRequest = new HttpPost(basicUrl);
		CustomMultiPartEntity multiPartEntity = new CustomMultiPartEntity(progessListener);
		Log.d("uploadResources", "File:Name->" + file.getName() + ",length->" + file.length() + ",Exists->" + file.exists());
		// The progress total is the file length alone. The counting stream also counts the
		// socketId part, the part headers and the boundaries, so the final transferred value can
		// end above this total.
		multiPartEntity.setCount(file.length());
		try {
			// String.valueOf turns a null socketId into the text "null" rather than failing.
			multiPartEntity.addPart("socketId", new StringBody(String.valueOf(socketId), Charset.forName("UTF-8")));
			byte[] bytes = null;
			try {
				bytes = getBytesFromFile(file);
				Log.d("UploadFileUtil", "uploadResources data length="
						+ bytes.length);
			} catch (Exception e) {
				Log.e("UploadFileUtil", "Exception:upload resources.", e);
			}

			// Null when the file could not be read; a short read still returns a full-size array.
			if (bytes == null) {
				return responseJson;
			}

			ByteArrayBody byteImage = new ByteArrayBody(bytes, mime,
					file.getName());
			// fileKey is the form field name the server sees for the file, and file.getName() is
			// sent as its filename.
			multiPartEntity.addPart(fileKey, byteImage);

			httpRequest.setEntity(multiPartEntity);
		} catch (UnsupportedEncodingException e) {
			Log.e("UploadFileUtil", "upload resource:UnsupportedEncodingException",e);
			return responseJson;
		}

		// A client is created per call, so no connection state is shared between uploads.
		HttpClient httpClient = new DefaultHttpClient();

		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse != null) {
				// The body is returned whatever the HTTP status, with carriage returns removed.
				responseJson = EntityUtils.toString(httpResponse.getEntity())
						.replaceAll("\r", "");
			} else {
				Log.d("UploadFileUtil",
						"upload resource:failure->file:" + file.getName());
			}

		} catch (ClientProtocolException e) {
			Log.e("UploadFileUtil", "upload resource:ClientProtocolException",e);
		} catch (IOException e) {
			Log.e("UploadFileUtil", "upload resource:IOException", e);
		}

		return responseJson;
	}

	/**
	 * The array is sized from f.length() cast to int, and reading stops when it is full or the
	 * stream ends. A failed read, such as a missing file, gives null.
	 */
	public static byte[] getBytesFromFile(File f) {
		byte[] data = new byte[(int) f.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			int offset = 0;
			int count = 0;
			while ((offset != data.length)
					&& ((count = fis.read(data, offset, data.length - offset)) != -1)) {
				offset += count;
			}
		} catch (Exception e) {
			data = null;
		} finally {
			// Closing in finally releases the file on both success and failure. A close error is
			// only printed and does not change the returned data.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return data;
	}
}
