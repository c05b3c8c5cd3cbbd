/*
 * Launcher for a native OpenGL game. It sets up in-app purchasing through either the Market
 * BillingService or the Amazon PurchasingManager, plus Apsalar analytics and a W3i offer wall,
 * then makes sure an index file and a data file are on external storage before it starts the
 * native engine. Control runs from onCreate to LoadApp, then either straight to StartApp or
 * through a confirm dialog, StartDownload and the DownloadFile task, whose onPostExecute calls
 * StartApp. The UI thread and the background download share the fields m_bTerminated, m_bError,
 * m_sError, m_iStep and m_iDownloaded. Native callbacks pass purchases and redeemed currency into
 * the engine.
 */
package com.evletor.atlantis1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.apsalar.sdk.Apsalar;
import com.w3i.advertiser.W3iConnect;
import com.w3i.offerwall.ApplicationInputs;
import com.w3i.offerwall.W3iCurrencyListener;
import com.w3i.offerwall.W3iPublisher;
import com.w3i.offerwall.business.Balance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Single activity that owns the loader flow, the GL view once the game starts, and the purchase
 * observers.
 */
public class AtlantisActivity extends Activity{
    
	// member variables
	private GLSurfaceView mGLView;	
	
	/**
	 * When true, onCreate sets up Market billing (unless m_bUseAmazon is set) before calling
	 * LoadApp, and LoadApp registers the free application name with W3i.
	 */
	boolean m_bFreemium;
	/**
	 * Picks the phone or HD file set and W3i app id in LoadApp, and which SKU list
	 * AtlantisAmazonObserver matches.
	 */
	boolean m_bPhone;
    /**
     * Chooses the purchasing backend: false uses BillingService with ResponseHandler, true uses
     * PurchasingManager and AtlantisAmazonObserver.
     */
    boolean m_bUseAmazon;	
	/**
	 * Set only after nativeInit has run, so onPause and onResume forward to the GL view and the
	 * engine only once both exist.
	 */
	boolean m_bInitialized;
	/**
	 * Written by the Abort button on the UI thread and polled by doInBackground on the worker
	 * thread, hence volatile; StartApp finishes the activity when it is set.
	 */
	volatile boolean m_bTerminated;

	/**
	 * Compiled-in data version; LoadApp compares it with the first line of m_sDataIDFile, and
	 * StartApp writes it there after the data files are confirmed.
	 */
	String m_sDataID;
	String m_sDataIDFile;
	String m_sDataPath;
	String m_sIndexFileName;
	String m_sIndexFileURL;
	String m_sDataFileName;
	String m_sDataFileURL;
	/**
	 * Set by the download task when a request throws; StartApp then shows m_sError instead of
	 * starting the game.
	 */
	boolean m_bError;
	/**
	 * Computed in LoadApp; the download task fetches only the files whose flag is false.
	 */
	boolean m_bIndexFileValid;
	boolean m_bDataFileValid;
	String m_sError;	
	ProgressDialog mProgressDialog;
	/**
	 * Progress shown by onProgressUpdate: m_iStep is 1 while the index file downloads and 2 for
	 * the data file, and m_iDownloaded is the byte count of the current file.
	 */
	long   m_iDownloaded;
	Integer m_iStep;
	
	// W3i application ids (placeholders)
	private static final int W3I_APP_ID_PHONE = 0;
	private static final int W3I_APP_ID_HD = 0;
	
	// private wrapper function
	   private native void nativeInit(String dataPath);
 	  private native void nativeMenuPause();
 	  private native void nativeMenuResume();		
	public static native void createEngine();
	public static native void createBufferQueueAudioPlayer();
	public static native boolean createAssetAudioPlayer(AssetManager assetMgr, String filename);
	public static native void setPlayingAssetAudioPlayer(boolean isPlaying);	
	static AssetManager assetManager;
	
    // billing stuff
    private BillingService mBillingService;
    private Handler mHandler;
    private AtlantisPurchaseObserver mAtlantisPurchaseObserver;
    /**
     * Hands a completed purchase's item id to the native engine; called from both purchase
     * observers.
     */
    public static native void PurchasedSuccess(String item_id);
	
    /**
     * Credits the engine with an amount of the given offer-wall currency; called once per balance
     * in RedeemCurrency.
     */
    public static native void RedeemSuccess(String currencyID,int value);
    
    private W3iPublisher w3iInstance;	
	
	/**
	 * Runs when the class is initialized, so the native library is present before any native
	 * method is called.
	 */
	static 
	{
		System.loadLibrary("atlantis");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The three flags below fix the build variant; every branch below ends in LoadApp.
		super.onCreate(savedInstanceState);		
        
		// config vars
		m_bFreemium = true;
		m_bPhone = true;
		m_bUseAmazon = false;
		
		// apsalar start session
		try
 	    {
			// Any exception from starting the analytics session is logged and ignored, so loading
			// goes on without it.
			Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET"); // your Apsalar API Key and your android's secret
 	    }catch(Exception e)
 	    {
 	    	Log.e("atlantis_loader","Apsalar StartSession error");
 	    	if (e.getMessage()!=null)
 	    		Log.e("atlantis_loader",e.getMessage());
 	    }			
		
		if (m_bFreemium)
		{
			if (m_bUseAmazon==false)
			{
		        // The Handler is created on the UI thread and passed to the purchase observer.
		        mHandler = new Handler();
		        mAtlantisPurchaseObserver = new AtlantisPurchaseObserver(mHandler);
		        mBillingService = new BillingService();
		        mBillingService.setContext(this);
		        // The observer is registered before the billing check so that responses from the
		        // service have a receiver.
		        ResponseHandler.register(mAtlantisPurchaseObserver);		
				
		        // When billing is unavailable, LoadApp is deferred until the user taps OK on a
		        // non-cancelable dialog; the game still runs without purchases.
		        if (!mBillingService.checkBillingSupported()) 
		        {    	            	
		    		Log.w("atlantis", "!checkBillingSupported");            	
		            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		            alertDialog.setTitle("Can't make purchases");
		            alertDialog.setMessage("The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.");
		            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) {						
		            		dialog.dismiss();		            		
		            		LoadApp();
		            	}
				    });
		            alertDialog.setCancelable(false);		         
		            alertDialog.show();
		        }
		        else
		        {
		        	LoadApp();
		        }
			}
			else
			{
		        LoadApp();			
			}
		}
		else
		{
			LoadApp();
		}		
	}
	
	/**
	 * Builds the data paths, sets up W3i, and decides whether the data on disk can be used as is
	 * or must be downloaded.
	 */
	public void LoadApp()
	{
		// data identificator
		m_sDataID = "20120618"; // yyyymmdd
		
		// base data path
		String packageName = this.getPackageName();					
		// The path ends with a slash because file names are appended directly; with storage at
		// /sdcard and this package it becomes /sdcard/Android/data/com.evletor.atlantis1/files/.
		File externalPath = Environment.getExternalStorageDirectory();
  	       	m_sDataPath = externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files/";				
        try
 		{
 		    File dir = new File(m_sDataPath);
 			// A failure here is ignored; if the directory is missing, writing a file later throws
 			// inside the download task and shows up as m_bError.
 			dir.mkdirs();					        				        			        	
 		}catch(Exception e)
 		{
 			// ignored
 		}
  	       	
		Log.i("atlantis","Data path: "+m_sDataPath);   	       	

		if (m_bPhone)
		{
			// phone files						  			
			  Log.i("atlantis_loader","Use phone data");           	
				// Phone set: an ID file, an index file and a data file, each with the remote URL
				// it is fetched from.
				m_sDataIDFile = m_sDataPath + "atlantis_data_id";						
		 	    m_sIndexFileName = m_sDataPath+"atlantis_android.vpi";
		 	    m_sIndexFileURL = "https://data.example/android/atlantis_android.vpi";
		       	    m_sDataFileName = m_sDataPath+"atlantis_android.vpb";
			    m_sDataFileURL = "https://data.example/android/atlantis_android.vpb";
				    
           	// initialize w3i
  		ApplicationInputs applInputs = new ApplicationInputs();
  		applInputs.setAppId(W3I_APP_ID_PHONE);
			if (m_bFreemium)
			{
				applInputs.setApplicationName("AtlantisFree");
				applInputs.setPackageName("com.draleto.atlantisFree");					
			}
			else
			{
				applInputs.setApplicationName("Atlantis");
				applInputs.setPackageName("com.draleto.atlantis");					
			}
			// The publisher instance is kept for the offer-wall and redeem calls made later.
			w3iInstance = new W3iPublisher(getApplicationContext(), applInputs);	
			new W3iConnect(this,true).appWasRun(W3I_APP_ID_PHONE);
		}
		else
		{
			// hd files
			Log.i("atlantis_loader","Use tablet data");           	
			// HD set: the same three files under the atlantishd names.
			m_sDataIDFile = m_sDataPath + "atlantishd_data_id";						
	 	    m_sIndexFileName = m_sDataPath+"atlantishd_android.vpi";
	 	    m_sIndexFileURL = "https://data.example/android/atlantishd_android.vpi";
	       	    m_sDataFileName = m_sDataPath+"atlantishd_android.vpb";
		    m_sDataFileURL = "https://data.example/android/atlantishd_android.vpb";		    
				    
           	// initialize w3i
  		ApplicationInputs applInputs = new ApplicationInputs();
		applInputs.setAppId(W3I_APP_ID_HD);
			if (m_bFreemium)
			{
				applInputs.setApplicationName("AtlantisHDFree");
				applInputs.setPackageName("com.draleto.atlantisHDFree");					
			}
			else
			{
				applInputs.setApplicationName("AtlantisHD");
				applInputs.setPackageName("com.draleto.atlantisHD");					
			}
			w3iInstance = new W3iPublisher(getApplicationContext(), applInputs);
			new W3iConnect(this,true).appWasRun(W3I_APP_ID_HD);
		}
				
	    // check data version
	    m_bInitialized = false;
	    boolean bIDFileValid = false;
	    File file_id = new File(m_sDataIDFile);
	    // Only the first line of the ID file is read. On a mismatch the ID file is deleted and
	    // both data files count as invalid, so both are downloaded again; a read error also leaves
	    // bIDFileValid false.
	    if (file_id.exists())
	    {
		 	try 
		 	{
			    BufferedReader freader = new BufferedReader(new FileReader(m_sDataIDFile));
			    String data_id = freader.readLine();
			    freader.close();
			    if (data_id.equals(m_sDataID)==false)
			    {
			    	Log.w("atlantis_loader","Data ID mismatch - deleting data file ");
			    	Log.w("atlantis_loader","InApp: "+m_sDataID);
			    	Log.w("atlantis_loader","OnDisk: "+data_id);
			    	file_id.delete();			    	
			    }
			    else
			    {
			    	Log.i("atlantis_loader","Data ID file valid.");
			    	bIDFileValid = true;
			    }
		 	}catch(Exception e)
		 	{
		 		Log.e("atlantis_loader","ID file error");		 		
		 	    if (e.getMessage()!=null)
		 	    	Log.e("atlantis_loader",e.getMessage());		 		
		 	}	    	
	    }

	    // With bCheckOnNet false, CheckFile only tests that each file exists and makes no network
	    // request.
	    if (bIDFileValid)
	    {
		    // check file validity
	    	  m_bIndexFileValid = CheckFile(m_sIndexFileURL,m_sIndexFileName,false);
	    	  m_bDataFileValid = CheckFile(m_sDataFileURL,m_sDataFileName,false);
	    }
	    else
	    {
	    	  m_bIndexFileValid = false;
	    	  m_bDataFileValid = false;	    	
	    }
	    
	    // When either file is missing, a confirm dialog asks to download; Quit finishes the
	    // activity, OK starts the download, which fetches only the invalid files.
	    if (m_bIndexFileValid && m_bDataFileValid)
	    {
	    	Log.i("atlantis_loader","Data valid.");
	    	StartApp();
	    }
	    else
	    {
	           AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	           alertDialog.setTitle("Legends of Atlantis: Exodus");
	           alertDialog.setMessage("Game data needs to be downloaded\nContinue?");
	           alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	      	public void onClick(DialogInterface dialog, int which) {						
	      		dialog.dismiss();
	      		StartDownload();
	      	}
	          });
	          alertDialog.setButton2("Quit", new DialogInterface.OnClickListener() {
	      	public void onClick(DialogInterface dialog, int which) {									
	      		dialog.dismiss();
	      		finish();
	      	}                
	          });                 
	          alertDialog.setCancelable(false);			            	          
	          alertDialog.show();	    	
	    }	
	}
	
	/**
	 * Uses the publisher created in LoadApp; logging is turned on again before each display.
	 */
	public void ShowOfferWall()
	{
		w3iInstance.enableLogging(true);		
		w3iInstance.showOfferWall();				
	}	
	
	public void ShowFeaturedOffer()
	{
		w3iInstance.enableLogging(true);	
		w3iInstance.showFeaturedOffer(this);		
	}	
	
	/**
	 * Asks W3i for pending balances; the callback passes each one to the engine.
	 */
	public void RedeemCurrency()
	{
		Log.i("atlantis", "RedeemCurrency()");
		W3iCurrencyListener callback = new W3iCurrencyListener()
		{
			@Override
			public void onRedeem(List<Balance> balances) 
			{
				Log.i("atlantis", "OnRedeem received");
				// Each balance amount must parse as an int; for example an amount "50" in currency
				// C becomes RedeemSuccess(C, 50).
				int iCount = balances.size();
				for (int i=0;i<iCount;++i)
				{
					Balance b = balances.get(i);
					int iAmount = Integer.parseInt(b.getAmount());
					String sCurrencyID = b.getExternalCurrencyId();
					Log.i("atlantis", "OnRedeem("+i+") "+sCurrencyID+" : "+iAmount);
					RedeemSuccess(sCurrencyID,iAmount);
				}
			}
		};	
		w3iInstance.redeemCurrency(this, callback);		
	}
	
	/**
	 * The Market path sends the bare SKU with no developer payload. The Amazon path adds the
	 * package name as a prefix, so "lt10_atlantis" becomes "<package>.lt10_atlantis", which
	 * AtlantisAmazonObserver matches when the purchase comes back.
	 */
	public void PurchaseItem(String sku_id)
	{
		if (m_bUseAmazon==false)
		{
			Log.i("atlantis","PurchaseItem: "+sku_id);
			if (!mBillingService.requestPurchase(sku_id, null)) 
				Log.e("atlantis_loader","billing not supported");
		}
		else
		{
			Log.i("atlantis","PurchaseItem: "+getPackageName()+"."+sku_id);
			PurchasingManager.initiatePurchaseRequest(getPackageName()+"."+sku_id);
		}
	}	
	
	/**
	 * Returns true when the file exists and either no network check is asked for or its local
	 * length equals the server's Content-Length. A missing file, a length mismatch, or any
	 * exception gives false.
	 */
	private boolean CheckFile(String url,String FileName,boolean bCheckOnNet)
	{	
			try
		 	{
			    File file_p = new File(FileName);
			    if (file_p.exists())
			    {			    			    	
				    if (bCheckOnNet==false)
				    	return true;
				    
				    URL in_url = new URL(url);
		   		    URLConnection conexion = in_url.openConnection();
					conexion.connect();
					// getContentLength returns -1 when the server sends no length, and a file's
					// length is never -1, so such a file fails the check.
					int lenghtOfFile = conexion.getContentLength();		    	
		   			    	
					if ((file_p.length()==lenghtOfFile))
					{
				         	Log.i("atlantis_loader","File "+FileName+" valid");
						 return true;					
					}
					else
					{
				         	Log.w("atlantis_loader","File "+FileName+" size missmatch");										    	
					}				    
			    }		      
	 	               }
	 	               catch(Exception e)
	 	               {
	 	               	Log.e("atlantis_loader","check file error");
	  		           if (e.getMessage()!=null)
	  		               Log.e("atlantis_loader",e.getMessage());
	 	               }	    	
	 	               Log.e("atlantis_loader","File "+FileName+" invalid");						 	
		return false;
	}
	
	/**
	 * Resets the shared flags, builds a 0-100 horizontal progress dialog, and starts the
	 * background task.
	 */
	private void StartDownload()
	{
		Log.i("atlantis_loader","Starting download data");						
		m_bError = false;					
		m_bTerminated = false;	
		
		mProgressDialog = new ProgressDialog(AtlantisActivity.this);
		mProgressDialog.setTitle("Legends of Atlantis: Exodus");
		mProgressDialog.setMessage("Downloading data...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);		
		mProgressDialog.setProgress(0);
		mProgressDialog.setButton("Abort", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				// Only sets the flag: the task notices it on its next loop check, and StartApp
				// then finishes the activity.
				m_bTerminated = true;
			}
	    });	
		
		DownloadFile downloadFile = new DownloadFile();
		// The argument order matters: url[0] and url[1] are the index URL and local path, url[2]
		// and url[3] the data URL and local path.
		downloadFile.execute(m_sIndexFileURL,m_sIndexFileName,m_sDataFileURL,m_sDataFileName);
		
		mProgressDialog.setCancelable(false);
		// Progress updates are posted to the UI thread's queue, so they run only after this show()
		// has returned.
		mProgressDialog.show();			
	}
	
	/**
	 * Background download of the index and data files; it reports progress through the shared
	 * fields and hands control back to StartApp when done.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String> 
	{	    
		/**
		 * Sends a HEAD request and returns the Content-Length, or -1 when the length is unknown or
		 * the request throws; an exception also records the error in m_bError and m_sError.
		 */
		public int GetRemoteFileLength(String url_str)
		{
	 		int lenghtOfFile = -1;
	 		try
	 		{
	 		   URL in_url = new URL(url_str);		
		             HttpURLConnection conexion = (HttpURLConnection) in_url.openConnection();
			   conexion.setRequestMethod("HEAD");			   
			   conexion.connect();
			   lenghtOfFile = conexion.getContentLength();
			   conexion.disconnect();
	 		}catch(Exception e)
	 		{
	 			m_bError = true;
		  		if (e.getMessage()!=null)
		  			m_sError = e.getMessage();		  		    	
		  	    	else
		  			m_sError = "Unknown";		  		
	 		}
		    return lenghtOfFile;			
		}
		
		@Override
	    protected String doInBackground(String... url) 
	    {
 			// A dim-screen wake lock is held for the whole transfer. Every exception is caught
 			// below, so the release after the try always runs.
 			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
 			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Atlantis");
 			wl.acquire();		
 			
	       try
	       {	
			int lenghtOfFile;
			long total;
	    	int count;
	    	   // The index file is fetched only when LoadApp marked it invalid.
	    	   if (m_bIndexFileValid==false)
	    	   {
	       	    lenghtOfFile = GetRemoteFileLength(url[0]);	
				    	
			URL in_url = new URL(url[0]);
	         	HttpURLConnection conexion = (HttpURLConnection) in_url.openConnection();
			conexion.setRequestMethod("POST");			   
			conexion.connect();
	               m_iStep = 1;
	               m_iDownloaded = 0;
			BufferedInputStream in = new BufferedInputStream(in_url.openStream());
			FileOutputStream fos = new FileOutputStream(url[1]);
			BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);       	    
			byte data[] = new byte[1024];
	                total = 0;
			// read returns -1 at end of stream, and Abort ends the loop early. Progress is
			// published before each chunk is added, so a 4096-byte file read in 1024-byte chunks
			// reports 0, 25, 50 and 75.
			while((count=in.read(data,0,1024))>=0 && m_bTerminated==false)
			{
	    	           m_iDownloaded = total;
				// total is a long, so total*100 does not overflow for large files; an unknown
				// length (-1 or 0) shows 0 percent.
				publishProgress(lenghtOfFile > 0 ? (int) (total*100/lenghtOfFile) : 0);
				bout.write(data, 0, count);
				total += count;
			}
			// The buffered stream is flushed before the streams are closed, so the last partial
			// buffer reaches the file.
			fos.flush();
			bout.flush();
			fos.close();
			bout.close();
			in.close();
			conexion.disconnect();
	    	   }
	    	   
	    	   // The data file is skipped after an abort, or when it was already valid.
	    	   if (m_bTerminated==false && m_bDataFileValid==false)
	    	   {
	                lenghtOfFile = GetRemoteFileLength(url[2]);	
	        		
	        	    	URL in_url = new URL(url[2]);
	                	HttpURLConnection conexion = (HttpURLConnection) in_url.openConnection();
	        	    	conexion.setRequestMethod("POST");
	                    conexion.connect();								        	    	 
	        		  	
	        	    	m_iStep = 2;
	            		m_iDownloaded = 0;
	        	    	BufferedInputStream in = new BufferedInputStream(in_url.openStream());
	        	    	FileOutputStream fos = new FileOutputStream(url[3]);
	        	    	BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);       	    
	        	    	byte data[] = new byte[1024];
	                total = 0;
	                	while((count=in.read(data,0,1024))>=0 && m_bTerminated==false)
	            		{
	                	       	m_iDownloaded = total;
	            			publishProgress(lenghtOfFile > 0 ? (int) (total*100/lenghtOfFile) : 0);
	            			bout.write(data, 0, count);
	        	            	total += count;
	        	        }
	            		fos.flush();
	            		bout.flush();
	            		fos.close();
	            		bout.close();
	            		in.close();	  
	            		conexion.disconnect();
	            		
	        	   } 
	         }
	         catch(Exception e)
	         {
	        	m_bError = true;
	  		if (e.getMessage()!=null)
	  			m_sError = e.getMessage();		  		    	
	  	    	else
	  			m_sError = "Unknown";
	         }		
	         wl.release();		         
	        // The result is unused: onPostExecute reads the outcome from the shared fields.
	        return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... args )
	    {
	    	// Runs on the UI thread, reading m_iStep and m_iDownloaded as the worker last wrote
	    	// them.
	    	mProgressDialog.setProgress(args[0]);
	    	mProgressDialog.setMessage("Downloading data("+m_iStep+"/2)...\n"+m_iDownloaded+" bytes downloaded");
	    }
	     
	    @Override
	    protected void onPostExecute(String unused) 
	    {
	    	// Runs on the UI thread after doInBackground has returned; StartApp chooses between
	    	// finishing, showing an error and starting the game.
	    	mProgressDialog.dismiss();
	    	StartApp();
	    }	    
	}
	
	/**
	 * Checks in a fixed order: an abort finishes the activity, a recorded error shows m_sError and
	 * then finishes, missing files show an error, and otherwise the game starts.
	 */
	public void StartApp()
	{
		if (m_bTerminated)
		{
	    	Log.i("atlantis_loader","Start App terminated");			
		 	finish();			
		}
		else
		{
	         if (m_bError)
	         {
		           AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		           alertDialog.setTitle("Error");
		           alertDialog.setMessage(m_sError);
		           alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {						
		      		dialog.dismiss();
		      		finish();
		           }
		           });           
		           alertDialog.setCancelable(false);			            	          
		           alertDialog.show();				
	         }   
	         else
	         {
			// Both files are checked again because a download that was skipped or cut short can
			// leave either one missing.
			boolean bFilesExist = true;
			File file;
			
			// Index file exists?
			file = new File(m_sIndexFileName);
			if (file.exists()==false)
				bFilesExist = false;						

			// Data file exists?
			if (bFilesExist)
			{
				file = new File(m_sDataFileName);
				if (file.exists()==false)
				bFilesExist = false;									
			}
	    		if (bFilesExist==false)
	    		{
	  		         AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	 		         alertDialog.setTitle("Error");
	 		         alertDialog.setMessage("Atlantis data not found on SDCard");
	 		         alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	 		         public void onClick(DialogInterface dialog, int which) {						
	         		dialog.dismiss();
	         		finish();
	 		         }
	 		         });           
	 		         alertDialog.setCancelable(false);			            	          
	 		         alertDialog.show();	    			
	    		}
	    		else
	    		{
	    			try 
	    			{
	    				// The version stamp is written only once both files exist, so the next
	    				// launch skips the download. It has no newline, and readLine in LoadApp
	    				// reads it up to the end of the file.
	    				FileOutputStream fs = new FileOutputStream(m_sDataIDFile);
	    				fs.write(m_sDataID.getBytes());
	    				fs.close();		 
	    			}catch(Exception e)
	    			{
	    				Log.e("atlantis_loader","Data ID file creation failed");
	    			}		
				Log.i("atlantis_loader","Starting application.");		
			    	// The GL view becomes the content view before nativeInit receives the data
			    	// directory.
			    	mGLView = new OpenGLSurfaceView(this,this);		
		        	setContentView(mGLView);
			    	nativeInit(m_sDataPath);
				// Set last, so the pause and resume forwarding never reaches an engine that has
				// not been initialized.
				m_bInitialized = true;   		
	    		}
	           }
		}		
	}

	@Override
	protected void onPause() {
		Log.i("atlantis","OnPause");
		super.onPause();
		// Before StartApp completes, mGLView is null and the engine uninitialized, so the
		// forwarding is skipped.
		if (m_bInitialized)
		{
	           mGLView.onPause();
	           nativeMenuPause();
		}		
	}
	@Override
	protected void onResume() {
		Log.i("atlantis","OnResume");
		super.onResume();
		if (m_bInitialized)
		{
	           mGLView.onResume();
	           nativeMenuResume();
		   // Balances are fetched on every resume after startup, so currency earned on the offer
		   // wall while away is credited on return.
		   RedeemCurrency(); 
		}
	}
	
	@Override
	protected void onStart() 
	{
	    super.onStart();
	    
	    // Registration follows m_bUseAmazon; the Amazon branch registers a new observer on each
	    // start.
	    if (m_bUseAmazon==false)
	    {
	        // launch purchase observer
	        ResponseHandler.register(mAtlantisPurchaseObserver);
	    }
	    else
	    {	    
		// launch amazon observer
	        PurchasingManager.registerObserver(new AtlantisAmazonObserver(this));	            
	    }
	}    

	@Override
	protected void onStop() {  
	    super.onStop();
	    
	    // Only the Market observer is unregistered on stop.
	    if (m_bUseAmazon==false)
	    {	    	
	       ResponseHandler.unregister(mAtlantisPurchaseObserver);	
	    }
	}	
	
	@Override
	protected void onDestroy() 
	{	
	    Log.i("atlantis","OnDestroy");
		
	    super.onDestroy();
	    if (m_bUseAmazon==false)
	    {
	       // Releases the connection to the Market billing service when the activity is destroyed.
	       mBillingService.unbind();
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.i("atlantis","onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() 
	{
		Log.i("atlantis","on back pressed");
       // Sends the task to the background instead of finishing, so the activity and the native
       // engine state stay alive.
       moveTaskToBack(true);
	}
	
	/**
	 * Downloads a URL to a file on the calling thread without progress. Any exception shows its
	 * message (or "Unknown error") in a dialog whose OK finishes the activity.
	 */
	private void DownloadFile2(String url,String FileName)
	{
		try
		{
	    	BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
	       	FileOutputStream fos = new FileOutputStream(FileName);
	       	BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);       	    
	       	byte data[] = new byte[1024];

	       	int x = 0;
	           // read returns -1 at end of stream; each chunk of up to 1024 bytes is written as it
	           // arrives.
	           while((x=in.read(data,0,1024))>=0)
	           {
	        	   bout.write(data, 0, x);
	           }
	           
	           fos.flush();
	           bout.flush();
	           fos.close();
	           bout.close();
	           in.close();
		}
		catch(Exception e)
		{
	           AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	           alertDialog.setTitle("Download error");
	           if (e.getMessage()!=null)
	        	   alertDialog.setMessage(e.getMessage());
	           else
	        	   alertDialog.setMessage("Unknown error");
	           alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	      	public void onClick(DialogInterface dialog, int which) {						
	      		dialog.dismiss();
	      		finish();
	      	}
	          });           
	          alertDialog.setCancelable(false);			            	          
	          alertDialog.show();				
		}	
	}
	
    /**
     * Receives Market billing callbacks through the base class, using the activity and the Handler
     * from onCreate.
     */
    private class AtlantisPurchaseObserver extends PurchaseObserver
    {
        public AtlantisPurchaseObserver(Handler handler)
        {
            super(AtlantisActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported)
        {
            // Unlike the check in onCreate, this dialog only dismisses itself; loading is not
            // affected.
            if (!supported) 
            {
        		Log.w("atlantis", "onBillingSupported: false");            	
                AlertDialog alertDialog = new AlertDialog.Builder(AtlantisActivity.this).create();
                alertDialog.setTitle("Can't make purchases");
                alertDialog.setMessage("The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.");
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {						
                		dialog.dismiss();             		
                	}
    		    });
                alertDialog.setCancelable(false);		         
                alertDialog.show();
            }
            else
            {
                Log.i("atlantis", "onBillingSupported: true");            	
            }
        }        
        
        /*
         * This is called when we receive an update on the state of a particular purchase.
         * Consts.PurchaseState contains the possible states a purchase can be in
         */        
        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload)
        {
        	Log.i("atlantis", "onPurchaseStateChange");
        	
        	// Only the PURCHASED state reaches the engine; any other state is just logged.
        	if (purchaseState==Consts.PurchaseState.PURCHASED)
        	{
            	Log.i("atlantis", "purchase completed: "+itemId);
			
			    // The analytics event is sent before the native callback, using the raw item id as
			    // its label.
			    Apsalar.event("buy", "storeitem", itemId);
			
				AtlantisActivity.PurchasedSuccess(itemId);
        	}
        }
        
        /*
         * This is called when we receive a response code from Android Market for a RequestPurchase request that we made.  
         * This is used for reporting various errors, or if the user backed out and didn't purchase the item.
         */
        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
        {
        	Log.i("atlantis", "onRequestPurchaseResponse "+request.mProductId+": "+responseCode);

        	// Response codes are only logged; a granted item arrives through
        	// onPurchaseStateChange.
        	if (responseCode==Consts.ResponseCode.RESULT_OK)
        		Log.i("atlantis", "onRequestPurchaseResponse RESULT_OK");
        	else if (responseCode==Consts.ResponseCode.RESULT_USER_CANCELED)
        		Log.i("atlantis", "onRequestPurchaseResponse RESULT_USER_CANCELED");
            else
        		Log.e("atlantis", "onRequestPurchaseResponse Purchase failed");
        	
        }
        
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
        {
        	Log.i("atlantis", "onRestoreTransactionsResponse");
        	
        	// Restore results are only logged; no restored items are forwarded from here.
        	if (responseCode==Consts.ResponseCode.RESULT_OK)
        		Log.i("atlantis", "completed RestoreTransactions request");
        	else
        		Log.e("atlantis", "RestoreTransactions error: " + responseCode);
        }
        
    }
	
    /**
     * Receives Amazon purchasing callbacks once onStart has registered it; only purchase responses
     * are acted on.
     */
    private class AtlantisAmazonObserver extends BasePurchasingObserver
    {
        public AtlantisAmazonObserver(AtlantisActivity atlantis_activity) 
        {            
            super(atlantis_activity);	
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) 
        {
        	Log.e("atlantis","onItemDataResponse");        	
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) 
        {
        	Log.e("atlantis","onPurchaseResponse:"+purchaseResponse.getPurchaseRequestStatus());        	
        	// Only a SUCCESSFUL status is processed; the receipt is read only in that case.
        	if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)             
        	{                
	            Receipt receipt = purchaseResponse.getReceipt();
	            // sku_key is compared, ignoring case, with the package name plus each known item
	            // id. A match sends the bare id to the engine and a short analytics label; for
	            // example "<package>.rp5000_atlantis" becomes PurchasedSuccess("rp5000_atlantis")
	            // and the event "5000RP". A SKU outside the list is dropped without a callback.
	            String sku_key = receipt.getSku();
	            Log.e("atlantis","Purchase successfull SKU: "+sku_key);
	            Log.e("atlantis","Purchase successfull PackageName: "+getPackageName());
	                        
	            // SKUs are the package name followed by the item id
	            if (m_bPhone)
	            {
	            	// phone
		            if (sku_key.equalsIgnoreCase(getPackageName()+".lt10_atlantis"))
		            {
		            	AtlantisActivity.PurchasedSuccess("lt10_atlantis");
		            	Apsalar.event("buy", "storeitem", "10LT");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".lt25_atlantis"))
		            {
		            	AtlantisActivity.PurchasedSuccess("lt25_atlantis");
		            	Apsalar.event("buy", "storeitem", "25LT");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".lt100_atlantis"))
		            {
		            	AtlantisActivity.PurchasedSuccess("lt100_atlantis");
		            	Apsalar.event("buy", "storeitem", "100LT");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".rp2000_atlantis"))
		            {
		            	AtlantisActivity.PurchasedSuccess("rp2000_atlantis");
		            	Apsalar.event("buy", "storeitem", "2000RP");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".rp5000_atlantis"))
		            {
		            	AtlantisActivity.PurchasedSuccess("rp5000_atlantis");
		            	Apsalar.event("buy", "storeitem", "5000RP");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".rp15000_atlantis"))
		            {
		            	AtlantisActivity.PurchasedSuccess("rp15000_atlantis");
		            	Apsalar.event("buy", "storeitem", "15000RP");
		            }		            
	            }
	            else
	            {
	            	// hd		            
		            if (sku_key.equalsIgnoreCase(getPackageName()+".lt10_atlantis_hd"))
		            {
		            	// The HD SKUs carry an extra "_hd" suffix, which is kept in the id sent to
		            	// the engine, while the analytics labels are the same as for the phone
		            	// build.
		            	AtlantisActivity.PurchasedSuccess("lt10_atlantis_hd");
		            	Apsalar.event("buy", "storeitem", "10LT");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".lt25_atlantis_hd"))
		            {
		            	AtlantisActivity.PurchasedSuccess("lt25_atlantis_hd");
		            	Apsalar.event("buy", "storeitem", "25LT");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".lt100_atlantis_hd"))
		            {
		            	AtlantisActivity.PurchasedSuccess("lt100_atlantis_hd");
		            	Apsalar.event("buy", "storeitem", "100LT");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".rp2000_atlantis_hd"))
		            {
		            	AtlantisActivity.PurchasedSuccess("rp2000_atlantis_hd");
		            	Apsalar.event("buy", "storeitem", "2000RP");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".rp5000_atlantis_hd"))
		            {
		            	AtlantisActivity.PurchasedSuccess("rp5000_atlantis_hd");
		            	Apsalar.event("buy", "storeitem", "5000RP");
		            }
		            if (sku_key.equalsIgnoreCase(getPackageName()+".rp15000_atlantis_hd"))
		            {
		            	AtlantisActivity.PurchasedSuccess("rp15000_atlantis_hd");
		            	Apsalar.event("buy", "storeitem", "15000RP");
		            }		            
	            }
            }
        } 
    }
    
}
