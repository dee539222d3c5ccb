package com.caldedex.app.images;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.cache.MemoryBitmapCache;
import com.caldedex.app.util.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into views from memory, the file cache or the network, on a pool of 5 threads.
 */
public class ImageLoader {
	
	private static ImageLoader instance;
	/**
	 * Weak keys let discarded ImageViews be garbage collected while a load is pending.
	 */
	private Map<ImageView, String> pendingUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private ExecutorService executor; //queue service for image loader
	
	private MemoryBitmapCache memoryCache;
	private ImageFileCache fileCache;
	
	public ImageLoader() {
		this.executor = Executors.newFixedThreadPool(5);
		this.fileCache = ImageFileCache.getInstance();
		this.memoryCache = MemoryBitmapCache.ensureInstance();
	}

	public static ImageLoader getInstance() {
		return instance;
	}
	
	public static ImageLoader getOrCreate() {
		if( instance == null ) {
			instance = new ImageLoader();
		}
		
		return instance;
	}
	
	/**
	 * Runs on the calling thread and returns null when both the file cache and the network fail.
	 */
	public Bitmap loadBitmap(String url) {			
		//this method does not store anything in the memory cache.
		
		Bitmap bitmap = null;
		try {		
			//is there a file in the cache?
			File file = this.fileCache.getFile(url, true);			
			if( file != null && file.exists() && file.canRead() ) {
				//decode the file
				DeviceRegistrar registrar = DeviceRegistrar.getInstance();
				// With no DeviceRegistrar the file is decoded for a 480 pixel width.
				bitmap = BitmapUtils.decodeSampledFile(file, (registrar != null ? registrar.getDisplayMetrics().widthPixels : 480));
			}			
			
			if( bitmap == null ) {
				//try to fetch the url
				HttpClient client = HttpClient.getInstance();
				if( client != null ) {
					client.setUrl(url);
					bitmap = client.fetchBitmap();			
				}				
			}
			
			
		}
		catch( IOException e ) {
		}
		
		return bitmap;
	}
	
	public void destroy() {
		
		if( this.pendingUrls != null ) {
			Set<Entry<ImageView, String>> entrySet = this.pendingUrls.entrySet();
			for( Iterator<Entry<ImageView, String>> iter = entrySet.iterator(); iter.hasNext(); ) {
				iter.next();
				iter.remove();
			}
			// After destroy this object cannot queue loads; getOrCreate then builds a new
			// instance.
			this.pendingUrls = null;
		}
		//passed in image view are free for the GC
		
		if( this.executor != null ) {
			if( !this.executor.isShutdown() ) {
				// shutdown lets queued loads finish but accepts no new tasks.
				this.executor.shutdown();
			}
			this.executor = null;
		}
		
		instance = null;
	}

	private void queuePhoto(String url, ImageView view) {
		
		LoadRequest req = new LoadRequest(url, view);
		if( this.isTagStale(req) ) {
			this.pendingUrls.put(view, url);			
		}
		
		//queue the bitmap loader
		executor.submit(new BitmapLoader(req));		
		
	}	
	
	private boolean isTagStale(LoadRequest request) {
		String tag = this.pendingUrls.get(request.view);
		if( tag == null || !tag.equals(request.url) ) 
			return true;
		
		return false;
	}
	

	/**
	 * A null view or URL is ignored; a memory cache hit is shown at once on the calling thread.
	 */
	public void displayImage(ImageView img, String imageUrl) {				
		if( img == null ) return;
		if( imageUrl == null ) return;
		
		if( this.memoryCache != null ) {
			Bitmap bitmap = this.memoryCache.get(imageUrl, false);	
			if( bitmap != null ) {
				img.invalidate();			
				img.setImageBitmap(bitmap);
				img.setVisibility(View.VISIBLE);
				return;
			}
		}
		
		//queue up to load this bitmap
		this.queuePhoto(imageUrl, img);				
	}
	
	private class LoadRequest {
		public String url;
		public ImageView view;
		
		private LoadRequest( String url, ImageView view ) {
			this.url = url;
			this.view = view;
		}
	};	
	
	/**
	 * Runs on the UI thread; a failed load hides the view instead of leaving an old image. A view
	 * asked for another URL since keeps what that later request shows.
	 */
	private class BitmapDisplayer implements Runnable {
		
		Bitmap bitmap;
		LoadRequest request;
		
		private BitmapDisplayer(Bitmap b, LoadRequest request) {
			this.bitmap = b;
			this.request = request;
		}
		
		@Override
		public void run() {
			if( pendingUrls != null && isTagStale(this.request) ) return;
			this.request.view.invalidate();
			if( this.bitmap != null ) {
				this.request.view.setImageBitmap(bitmap);//set the bitmap into the view
				this.request.view.setVisibility(View.VISIBLE);
			}
			else {
				this.request.view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * loads bitmaps from the file cache or a remote location
	 */
	private class BitmapLoader implements Runnable {
		
		LoadRequest request;
		
		BitmapLoader(LoadRequest request) {
			this.request = request;			
		}
		
		@Override
		public void run() {
			//fetches a bitmap from either the file cache or remote and caches it in memory
			Bitmap bitmap = null;
			
			ImageView view = this.request.view;	
			// The file cache is created from the view's context when ImageFileCache.getInstance
			// returned null.
			if( fileCache == null && view != null ) {
				//initialize the file cache if it is missing
				fileCache = ImageFileCache.initialize(view.getContext());
			}
				
			//is it cached?
			
			File file = null;
			if( fileCache != null && 
				(file = fileCache.getFile(this.request.url, true)) != null ) {
				
				//from cached file
				bitmap = BitmapUtils.decodeSampledFile(file, (view != null ? view.getWidth() : 256));	
			}
			
			if( bitmap == null ) {
				
				//fetch from remote
				HttpClient client = HttpClient.getInstance();
				if( client != null ) {
					try {
						client.setUrl(this.request.url);
						bitmap = client.fetchBitmap();		
						
					} 
					catch (IOException e) {
						//do nothing
					}
				}					
			}				
	
			
			if( bitmap != null && memoryCache != null ) {
				//cache the bitmap in memory for later use
				memoryCache.put(bitmap, request.url, false);
			}
								
			//update the view with this bitmap
			if( view != null ) {								
				BitmapDisplayer bd = new BitmapDisplayer(bitmap, this.request);
				// The view's context must be an AppCompatActivity, since the view may only be updated on its UI
				// thread.
				AppCompatActivity act = (AppCompatActivity)view.getContext();
				act.runOnUiThread(bd);
			}
		}		
	}
}
