/*
 * Downloads logo images over HTTP, stores them as PNG files in the app's private "logos" directory
 * and reads them back as bitmaps. saveCICImages and saveImages each run a chain of
 * DownloadImageTask instances one at a time: every task's callback drops the head of the list and
 * starts the next, and the caller's callback fires once the list is empty. CIC logos are stored as
 * "<id>_logo", the same name loadImage(CIC) looks for, while operator logos are named after the
 * last path segment of their URL.
 */
package pt.beware.buscore.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.domain.CIC;
import pt.beware.buscore.domain.Operator;
import pt.beware.buscore.utils.Utils;

public class ImagesManager {

	public ImagesManager() {

	}

	/**
	 * Returns null when the file is absent, cannot be decoded, or any exception occurs, so callers
	 * must handle a null bitmap.
	 */
	public static Bitmap loadImage(CIC c) {

		Bitmap bmp = null;
		String filename = c.getId() + "_logo";

		try {
			File dir = BusCore.getInstance().getDir("logos", Context.MODE_PRIVATE); //Creating an internal dir;
			File fileWithinMyDir = new File(dir, filename); //Getting a file within the dir.
			
			if(fileWithinMyDir.exists()) {
				Utils.print("File " + filename + " exists!");
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// decodeFile yields null for an unreadable file, so a present but corrupt file
				// also ends as null.
				bmp = BitmapFactory.decodeFile(fileWithinMyDir.getPath(), o);
			}
			else {
				Utils.print("File " + filename + " does not exist!");
			}
		} catch (Exception e) {
			Utils.print("An exception occoured... ");
			e.printStackTrace();
		}
        
        return bmp;
	}
	
	/**
	 * Same lookup as loadImage(CIC) but with the stored name given directly, for example the
	 * URL-derived name that saveImages uses for operator logos.
	 */
	public static Bitmap loadImage(String filename) {

		Bitmap bmp = null;

		try {
			File dir = BusCore.getInstance().getDir("logos", Context.MODE_PRIVATE); //Creating an internal dir;
			File fileWithinMyDir = new File(dir, filename); //Getting a file within the dir.
			
			if(fileWithinMyDir.exists()) {
				Utils.print("File " + filename + " exists!");
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bmp = BitmapFactory.decodeFile(fileWithinMyDir.getPath(), o);
			}
			else {
				Utils.print("File " + filename + " does not exist!");
			}
		} catch (Exception e) {
			Utils.print("An exception occoured... ");
			e.printStackTrace();
		}
        
        return bmp;
	}

	public static void saveCICImages(List<CIC> cics, SaveImageCallback cb) {
		
		saveImage(cics, cb);
	}

	private static void saveImage(final List<CIC> cics, final SaveImageCallback callback) {
		if(cics != null && cics.size() > 0) {
			
			// A fresh copy is taken at each step, so the caller's list is never shortened.
			final List<CIC> tempCICs = new ArrayList<CIC>(cics);
			new DownloadImageTask(new ImagesManager.SaveImageCallback() {

				@Override
				public void onSuccess() {
					// The head is dropped after both success and error, so one failed download
					// does not stop the rest.
					tempCICs.remove(0);
					saveImage(tempCICs, callback);
				}

				@Override
				public void onError() {
					tempCICs.remove(0);
					saveImage(tempCICs, callback);					
				} 
			
			}, cics.get(0).getImageURL(), cics.get(0).getId() + "_logo").execute();
		} else {
			// Reached for a null or empty list and after the last download, so callback.onSuccess
			// fires even if every download failed.
			callback.onSuccess();
		}
	}

	/**
	 * Unlike saveCICImages, this removes entries from the caller's own list, which ends up empty.
	 */
	public static void saveImages(ArrayList<Operator> operators, final SaveImageCallback callback) {
		if(operators != null && operators.size() > 0) {
			
			String filename = "";
			if(operators.get(0).getOperatorLogoURL() != null)
				filename = operators.get(0).getOperatorLogoURL().substring(operators.get(0).getOperatorLogoURL().lastIndexOf("/") + 1);
			
			new DownloadImageTask(new ImagesManager.SaveImageCallback() {

				@Override
				public void onSuccess() {
					operators.remove(0);
					saveImages(operators, callback);
				}

				@Override
				public void onError() {
					operators.remove(0);
					saveImages(operators, callback);					
				} 
			
			}, operators.get(0).getOperatorLogoURL(), filename).execute();
		} else {
			callback.onSuccess();
		}
	}

	/**
	 * Runs on the background thread; yields null on an IOException or when the stream does not
	 * decode as an image.
	 */
	private static Bitmap getBitmapFromURL(String src) {
	    try {       
	        URL url = new URL(src);
	        System.out.println("Getting image: " + src);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();

	        return BitmapFactory.decodeStream(input);
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
        }
	}

	/**
	 * Width and height scale separately, so aspect ratio is not kept: a 200x100 bitmap asked for
	 * height 50, width 50 gets scales 0.25 and 0.5.
	 */
	private static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    
	    return resizedBitmap;
	}

	public interface SaveImageCallback {
		public void onSuccess();
		public void onError();
	}

    /**
     * doInBackground downloads and writes the file; onPostExecute then runs on the UI thread and
     * reports the outcome.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, String> {

    	private String _url;
    	private String _filename;
		private SaveImageCallback _callback;
		/**
		 * Set in the background step and read afterwards; success depends only on the download
		 * decoding, not on the file write.
		 */
		private Bitmap _bitmap;

		public DownloadImageTask(SaveImageCallback callback, String url, String filename) {
			this._callback = callback;
			this._url = url;
			this._filename = filename;
		}

		@Override
		protected String doInBackground(String... params) {
			
			Utils.print("Saving image " + _filename + " from " + _url);
            _bitmap = getBitmapFromURL(_url);

			if(_bitmap != null) {
				FileOutputStream out = null;
	
				try {
					File dir = BusCore.getInstance().getDir("logos", Context.MODE_PRIVATE); //Creating an internal dir;
					File fileWithinMyDir = new File(dir, _filename); //Getting a file within the dir.
					if(fileWithinMyDir.exists()) {
						fileWithinMyDir.createNewFile();
					} else {
						fileWithinMyDir.delete();
						fileWithinMyDir.createNewFile();
					}
					out = new FileOutputStream(fileWithinMyDir);
					// The quality value has no effect on PNG, which is lossless.
					_bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					try{
						out.close();
					} catch(Throwable ignore) {}
				}
			}

			// The result is unused; the outcome travels through _bitmap.
			return null;
		}
		
		@Override
		protected void onPostExecute(String r)
	    {
			if(_bitmap == null) {
	    		_callback.onError();
	    	} else {
	    		_callback.onSuccess();
	    	}
	    }
	} 
    
}
