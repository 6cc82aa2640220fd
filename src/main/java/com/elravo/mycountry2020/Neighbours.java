/*
 * Exchanges neighbour-city data with a game server. Blessings are either queued (up to 99) and
 * flushed in one request, or sent one at a time. Another player's map is downloaded on a
 * background thread and parsed into a header, a bless list and map bytes that may be
 * gzip-compressed, all handed to SDLMain. The local save file is uploaded on a separate thread.
 * Every request is built as a query string, passed through SDLMain.encrypt, base64-encoded,
 * URL-encoded and sent as parameter a. Shared static state is the bless queue with its counter,
 * plus lastSaveTime, which is persisted in shared preferences.
 */
package com.elravo.mycountry2020;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Neighbours
{
	/**
	 * Seconds since the epoch of the last successful upload, stored under LastSaveTime in
	 * Neighbours_Save; stays 0 until a save succeeds or a stored value is loaded.
	 */
	protected static long lastSaveTime = 0;
	
	/**
	 * Number of queued blessings; only indices 0 to blessNow-1 of the three parallel arrays below
	 * hold valid entries.
	 */
	protected static int blessNow = 0;
	/**
	 * Parallel queue arrays with a fixed capacity of 99, indexed by blessNow.
	 */
	protected static int[] blessX = new int[99];
	protected static int[] blessY = new int[99];
	protected static long[] blessGUID = new long[99];
	
	/**
	 * On any exception, for example when SDLActivity.mSingleton is not yet set, this logs and
	 * keeps the current lastSaveTime.
	 */
	protected static void LoadSettings()
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("Neighbours_Save", Context.MODE_PRIVATE);
            lastSaveTime =  settings.getLong("LastSaveTime", 0);
		}
		catch (Exception ex)
		{
			IntLog.d("MCdev3","Failed to load params: "+ex.toString());
		}
	}
	
	/**
	 * Only queues the blessing locally; nothing is sent until FlushBlessing. Once 99 entries are
	 * queued, further blessings are dropped without notice.
	 */
	public static void SendBlessing(final int theX, final int theY, final long guid)
	{
		if (blessNow < 99)
		{
			blessX[blessNow] = theX;
			blessY[blessNow] = theY;
			blessGUID[blessNow] = guid;
			blessNow++;
		}
	}
	
	/**
	 * Sends all queued blessings in one request, numbering the fields from 1. With two queued
	 * entries the request reads cnt=2&x1=..&y1=..&g1=..&x2=..&y2=..&g2=..&guid=..&sanity=1.
	 */
	public static void FlushBlessing()
	{
		// send bless 
		String userGuid = "";
		try
		{
			 SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			 userGuid = settings.getString("MC_guid", null);
		}
		catch (Exception e)
		{
			IntLog.d("MCdev3", "Can't get user GUID");
		}
		
		 String url = "http://game-server.example/";
		 String request = "";
		 url+="setblessleft.php?";
		 		 
		 request += "cnt="+blessNow +"&";

		 for(int i=0; i<blessNow; i++)
		 {
			request+="x"+(i+1)+"="+blessX[i]+"&";
			request+="y"+(i+1)+"="+blessY[i]+"&";
			request+="g"+(i+1)+"="+blessGUID[i]+"&";
		 }
		 
		 request += "guid="+userGuid;
		 request +="&sanity=1";
		 
		 IntLog.d("MCdev3", "Sending known blesses: "+request);
		 byte[] secured = SDLMain.encrypt(request, "<encryption-key>");
		 // The url already ends with '?', so a= is appended directly here, unlike SetBlessing,
		 // which adds the '?' itself.
		 String finalURL = url+"a="+URLEncoder.encode(SDLMain.encode64(secured));
		 StaticAsyncHttpCall.Request(finalURL, false);
		 
		 // The counter is reset as soon as the call is handed off, whatever the server answers, so
		 // queued entries are never resent.
		 blessNow = 0;
	}
	
	/**
	 * Sends a single blessing immediately and bypasses the queue entirely.
	 */
	public static void SetBlessing( final int x, final int y, final long guid)
	{
		String userGuid = "";
		try
		{
			 SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			 userGuid = settings.getString("MC_guid", null);
		}
		catch (Exception e)
		{
			IntLog.d("MCdev3", "Can't get user GUID");
		}
		
		 String url = "http://game-server.example/";
		 String request = "";
		 url+="setbless.php";
		 		 
		 request +="x="+x;
		 request +="&y="+y;
		 request +="&userid="+userGuid;
		 request +="&useridtarget="+guid;
		 request +="&sanity=1";
		 
		 // Targets 500 to 1000 inclusive switch to another endpoint and replace the whole request,
		 // dropping x and y. For example, guid 700 sends only guid, holliday_id=700 and sanity=1.
		 if (guid >= 500 && guid <= 1000)//check for dracula status
		 {
			 url = "http://game-server.example/";
			 url+="dracula_bless.php";
			 
			 request ="guid="+userGuid;
			 request +="&holliday_id="+guid;
			 request +="&sanity=1";
		 }
		 
		 byte[] secured = SDLMain.encrypt(request, "<encryption-key>");
		 // This url has no query separator yet, so '?' is added before a=.
		 String finalURL = url+"?a="+URLEncoder.encode(SDLMain.encode64(secured));
		 StaticAsyncHttpCall.Request(finalURL,false);
		 IntLog.d("MCdev3","Sent bless to: "+finalURL);
		 IntLog.d("MCdev3","Sent bless to decoded: "+request);
	}
	
	protected static void SaveSettings()
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("Neighbours_Save", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong( "LastSaveTime",lastSaveTime);
	        editor.commit();
		}
		catch (Exception ex)
		{
			IntLog.d("MCdev3","Save param failed: "+ex.toString());
		}
	}
	
	/**
	 * When true, uploads add zip=1. Downloads do not read this flag; they detect compression from
	 * the "zip:" prefix on the city name.
	 */
	public static  boolean ENABLED_ZIP = true;
	
	/**
	 * Runs on a new thread and reports through SDLMain.MapLoaded. On success it passes the map
	 * bytes; when the server reports no save or an exception occurs, it passes null, an empty name
	 * and zeros.
	 */
	public static void LoadMapFromServer(final long guid)
	{
		final long guid_thread = guid;
		Thread th = new Thread(new Runnable() 
		{
	         public void run() 
	         {
	 	    		HttpClient httpclient = null;
	 	    		try
	 	    		{	 	    		
	 	    			Date date= new Date();
	 	    			
	 	    			 // ts is the current time in milliseconds, and guid names the city to
	 	    			 // load. current_guid is added only when the local player has a stored
	 	    			 // GUID.
	 	    			 String request = "ts=" + date.getTime() + "&sanity=1&likeinfo=true&likecount=true&action=load&guid="+guid_thread;
	 	    			 IntLog.d("MCdev3", "Loading with GUID: "+guid_thread);
	 	    			 
	 	    			try
						{
	 	   					SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
	 	   					String sguid = settings.getString("MC_guid", null);
	 	   					if (sguid != null)
	 	   		            {
	 	   							request += "&current_guid="+sguid;
	 	   							IntLog.d("MCdev3", "Saving with GUID: "+sguid);
	 	   					}
	 	   				}
                        catch (Exception e)
						{
							
						}	
	 					
	 	    			byte[] secured = SDLMain.encrypt(request, "<encryption-key>");
	 					
	 					 httpclient = new DefaultHttpClient();

	 					String url = "http://game-server.example/";
	 					url+= "online_friends.php?a="+URLEncoder.encode(SDLMain.encode64(secured));
	 					HttpPost msg = new HttpPost(url);
	 					HttpResponse httpresp = httpclient.execute(msg);
	 					
	 					// The response is a big-endian int with the map size, then an
	 					// unsigned-byte name length and the name bytes, invite and like bytes, two
	 					// ints read through AutoUpgrade.ReadIntBack, an unsigned-byte bless count
	 					// with three ints per bless, and finally size bytes of map data.
	 					DataInputStream is = new DataInputStream(httpresp.getEntity().getContent());
	 					int size = is.readInt();
	 					if (size > 0)
	 					{
	 						IntLog.d("MCdev3", "Loaded map, size : "+size);
	 						
	 						int cityNameLen = is.readUnsignedByte();
	 						byte[] name = new byte[cityNameLen];
	 						is.readFully(name);
	 						
							int invitestatus = is.readByte();
							int likestatus = is.readByte();
							int starcount = AutoUpgrade.ReadIntBack(is); 
							int likecount = AutoUpgrade.ReadIntBack(is);
							
							 IntLog.d("gauth", "Friend info: invite: " + invitestatus + " like: "+likestatus + " stars: "+starcount + " likse: "+likecount);
							
							// The name is decoded with the platform default charset. A "zip:"
							// prefix marks a gzip payload and is stripped, so "zip:Town" becomes
							// "Town" with isZipped set.
							String cityName = new String(name);
							boolean isZipped = false;
							if (cityName.startsWith("zip:"))
							{
								isZipped = true;
								cityName = cityName.substring("zip:".length());
							}
							
							IntLog.d("MCdev3", "City name size: "+cityNameLen + " readed name: "+cityName);
							
	 						// Because this is always true, the stream must contain the bless block
	 						// before the map bytes.
	 						boolean blessesEnabled = true;
	 						if (blessesEnabled)
	 						{
	 							int blessCount = is.readUnsignedByte();
	 							SDLMain.SetCurrentCityBlessCount(blessCount);
	 							IntLog.d("MCdev3", "Got bless count: "+blessCount);
	 							
		 						for(int i=0; i<blessCount; i++)
		 						{
		 							int x = is.readInt();
		 							int y = is.readInt();
		 							// The id arrives as a 4-byte int and is widened to long.
		 							long guid = is.readInt();
		 							IntLog.d("MCdev3", "Got bless x: "+x+" y: "+y+" guid: "+guid);
		 							SDLMain.SetCurrentCityBlesses(x,y,guid);
		 						}
	 						}
	 						ByteArrayOutputStream mapOut = new ByteArrayOutputStream();
	 						byte[] chunk = new byte[4096];
	 						int readed = 0;
	 						int bytesRead;
	 						// Each read asks for at most 4096 bytes and never more than what
	 						// remains. For size 10000, full reads take 4096, 4096 and 1808. If the
	 						// stream ends early, EOFException goes to the catch and reports a null
	 						// map.
	 						while(readed < size)
	 						{
		 						bytesRead = is.read(chunk, 0, Math.min(chunk.length, size-readed));
		 						if (bytesRead < 0)
		 							throw new EOFException();
		 						mapOut.write(chunk, 0, bytesRead);
		 						IntLog.d("MCdev3", "Readed size: "+bytesRead+" left: "+(size-readed-bytesRead));
		 						readed+=bytesRead;
	 						}
	 						byte[] ret = mapOut.toByteArray();
	 						
	 						if (isZipped)
	 						{
		 						IntLog.d("MCdev3", "Unzipping save, had: "+ret.length);
	 							// Inflates in 512-byte steps until read returns 0 or -1, replacing
	 							// ret with the decompressed bytes.
	 							GZIPInputStream gzipIn = new GZIPInputStream(new ByteArrayInputStream(ret));
	 							ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); 
	 							byte[] buf = new byte[512];
	 							int len;
				                while ((len = gzipIn.read(buf)) > 0) { 
				                    byteOut.write(buf, 0, len); 
				                } 
				                ret = byteOut.toByteArray();
				                
				                if (gzipIn != null)
				                	gzipIn.close();
				                if (byteOut != null)
				                	byteOut.close();
				                IntLog.d("MCdev3", "Unzipped now have: "+ret.length);
	 						}
	 							
	 						
	 						IntLog.d("MCdev3", "Loaded map fully");
	 						
	 						// Receives the name with any "zip:" prefix already removed, along with
	 						// the header values read earlier.
	 						SDLMain.MapLoaded(ret,cityName,likestatus,invitestatus,likecount,starcount);
	 					}
	 					else
	 					{
	 						// Reached when the size is zero or negative, meaning the server holds
	 						// no save for this guid.
	 						IntLog.d("MCdev3", "Loading map because no save was found, size : "+size);
	 						SDLMain.MapLoaded(null,"",0,0,0,0);
	 					}
		    		}
		    		catch (Exception ex)
		    		{
		    			IntLog.d("MCdev3", "Loading map failed due to: "+ex);
		    			SDLMain.MapLoaded(null,"",0,0,0,0);
		    		}
		    		finally
		    		{
		    			// Closes the response stream and the client's connections
		    			if (httpclient != null)
		    				httpclient.getConnectionManager().shutdown();
		    		}
	             
	             
	         }
	    });  
	    th.start();
	}
	
	/**
	 * Reloads lastSaveTime on the calling thread, then uploads save_online.bin as the POST body on
	 * a new thread.
	 */
	public static void SaveMapToServer()
	{
		LoadSettings();
		IntLog.d("MCdev3", "Saving map to server");
		
		Thread th = new Thread(new Runnable() 
		{
	         public void run() 
	         {
	 	    			Date date= new Date();
	 	    			
	 	    			File file = SDLActivity.mSingleton.getFileStreamPath("save_online.bin");
	 	    			
	 					try
	 					{
	 						// A missing or empty file makes no network call; it asks the native
	 						// side to produce a save through mcAskToSaveOnline.
	 						if (file != null && file.length() > 0)
	 						{
	 						}
	 						else
	 						{
	 							IntLog.d("MCdev3","No save to upload");
	 							SDLMain.mcAskToSaveOnline();
	 							return;
	 						}
	 					}
	 					catch (Exception ex)
	 					{
	 						IntLog.d("MCdev3","Save exception while upload: "+ex.toString());
	 						return;
	 					}
	 	    			
	 	    			 // size is the file length in bytes at the moment the request is built.
	 	    			 String request = "ts=" + date.getTime() + "&size=" + file.length() + "&sanity=1&action=store";
	 	    			 if (ENABLED_ZIP)
	 	    			 {
	 	    				request+="&zip=1";
	 	    			 }
	 	    			 
	 	    			try
	 					{
	 	   					SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
	 	   					String guid = settings.getString("MC_guid", null);
	 	   					String secret = settings.getString("MC_secret", null);

	 	   					// With no stored GUID the upload is abandoned. If reading preferences
	 	   					// throws, the exception is swallowed and the request goes out without
	 	   					// guid or secret.
	 	   					if (guid == null)
	 	   		            {
	 	   		            	IntLog.d("MCdev3","No GUID to save with");
	 	   		            	return;
	 	   		              }
	 	   					else
	 	   		            {
	 	   							request += "&guid="+guid;
	 	   							request += "&secret="+secret;
	 	   							IntLog.d("MCdev3","Saving with GUID: "+guid);
	 	   					}
	 	   				}
	                     catch (Exception e)
	 					{
	 						
	 					}	
	 					
	 	    			byte[] secured = SDLMain.encrypt(request, "<encryption-key>");
	 					
	 					 HttpClient httpclient = new DefaultHttpClient();

	 					String url = "http://game-server.example/";
	 					url+= "online_friends.php?a="+URLEncoder.encode(SDLMain.encode64(secured));
	 					HttpPost msg = new HttpPost(url);
	 	    			
	 	    			FileEntity reqEntity = new FileEntity(file, "application/octet-stream");
		    			msg.setEntity(reqEntity);
		    			
		    			org.apache.http.HttpResponse httpresp = null;
						try {
							httpresp = httpclient.execute(msg);
							ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			 				 httpresp.getEntity().writeTo(outstream);
			 				 byte[] blob = outstream.toByteArray();
			 				 
			 				 // Each response byte is turned into a char one by one. Only a body of
			 				 // exactly FAIL counts as failure; any other text is treated as
			 				 // success.
			 				 String text = new String();
			 				 for (int x=0;x< blob.length; x++)
			 				 {
			 					 text += (char)blob[x];
			 				 }
	 						
			 				 if (text.equals("FAIL"))
			 				 {
			 					 IntLog.d("MCdev3", "SaveMapToServer Failed");
			 					 return;
			 				 }
	 						
			 				 // On success the time is stored in seconds and persisted. The file is
			 				 // then deleted, so a later call with no new save takes the
			 				 // mcAskToSaveOnline branch.
			 				 lastSaveTime = System.currentTimeMillis() / 1000;
							 SaveSettings();
			 				 file.delete();
						}
						catch (ClientProtocolException e)
						{
							IntLog.w("MCdev3","ClientProtocolException" + e);
						} 
						catch (IOException e) 
						{
							IntLog.w("MCdev3","IOException" + e);
						} 
						finally
						{
							// Releases the client's connections on every path through the inner
							// try.
							httpclient.getConnectionManager().shutdown();
						}
	         }
	    });  
	    th.start();
	}
}
