/*
 * Keeps a queue of push-notification event rows, writes the whole queue to a private app file
 * whenever it changes, and uploads it from a background thread as one form-encoded POST. SendStats
 * adds a row, rewrites the file and wakes the service's notification thread. LoadStatsQueue
 * replaces the queue with what the file holds. TryToSendStats starts an upload unless
 * mSendingStats is set; it removes the sent rows and saves again only when the server's first
 * response line is "OK", and otherwise sleeps for a growing delay. Adding, saving and removing
 * rows all lock on this object.
 */
package com.elravo.fzmobile.context;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

//////////////////////////////////////////////////////////////////////
public class PushStatistics {
	
	////////////////////////////////////////////////////////
	private StatusBarService mService;
	/**
	 * Set by TryToSendStats before the upload thread starts and cleared by that thread, so calls
	 * made in between are ignored.
	 */
	private boolean mSendingStats = false;
	public LinkedList <StatRow> mStatsQueue = new LinkedList <StatRow>();
	/**
	 * Multiplier for the retry delay: each failed upload sleeps 5 s times this value and then
	 * raises it, capped at 10, giving 5, 10, 15 … 50 s.
	 */
	private int mStatTimeout = 1;

	//////////////////////////////////////////////////////////////////////
	private static final Logger logger = Logger.getLogger ( StatusBarService.TAG );
	
	//--------------------------------------------------------------------
	public PushStatistics ( StatusBarService theService ){
		mService = theService;
	}
	
	//--------------------------------------------------------------------
	public long GetUTCTimestamp(){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Epoch milliseconds do not depend on the calendar's zone, so dividing by 1000 gives whole
		// Unix seconds.
		return cal.getTimeInMillis() / 1000;
	}

	//--------------------------------------------------------------------
	public synchronized void SendStats ( int thePID, int theEvent, int theRule, String thePromo ){
		StatRow aRow = new StatRow ();
		aRow.mPID = thePID;
		aRow.mEvent = theEvent;
		aRow.mRule = theRule;
		aRow.mTimestamp = GetUTCTimestamp();
		aRow.mPromo = thePromo;
		// push inserts at the head, so the newest row comes first; LoadStatsQueue also pushes, so
		// reading the file back reverses the saved order.
		mStatsQueue.push( aRow );
		
		// The whole queue is rewritten for every new row, so the row is still on disk if the
		// process ends before an upload.
		SaveStatsQueue ( mService );
		
		mService.WakeNotificationThread();
	}
	
	//--------------------------------------------------------------------
	public synchronized void SaveStatsQueue ( Context theContext ){
		BufferedWriter aWriter = null;
    	try{	
    		// MODE_PRIVATE replaces any earlier contents of the file.
    		aWriter = new BufferedWriter( 
    				new OutputStreamWriter( theContext.openFileOutput("notifications_stats.bin", Context.MODE_PRIVATE), Charset.forName("UTF-8").newEncoder() ) );
    		// write(int) emits one character, so the magic, the version and the row count each
    		// take a single char that LoadStatsQueue reads back with read(); a count above 65535
    		// keeps only its low 16 bits.
    		aWriter.write( StatusBarService.MAGIC );	
    		aWriter.write( StatusBarService.VERSION );
    		aWriter.write( mStatsQueue.size() );
    		int aSavedCount = 0;
    		for( StatRow aStatRow : mStatsQueue ){
    			// Five lines per row, always in the order pid, event, rule, timestamp, promo;
    			// LoadStatsQueue parses them in the same order.
    			aWriter.write( Integer.toString( aStatRow.mPID ) ); aWriter.newLine();	
    			aWriter.write( Integer.toString( aStatRow.mEvent ) ); aWriter.newLine();
    			aWriter.write( Integer.toString( aStatRow.mRule ) ); aWriter.newLine();
    			aWriter.write( Long.toString( aStatRow.mTimestamp ) ); aWriter.newLine();
    			aWriter.write( aStatRow.mPromo ); aWriter.newLine();
    			aSavedCount++;
    		}
    		logger.log( Level.INFO, "Saved stats queue: " + aSavedCount );
    		// close() flushes the buffered text to the file; after a failed write the finally
    		// block closes it.
    		aWriter.close();
    	}catch( Exception ex ){
    		// The in-memory queue is untouched, but the file may hold only part of it.
    		logger.log( Level.WARNING, "Can't save stats queue: " + ex.toString() );
    	}finally{
    		try{ if( aWriter != null ) aWriter.close(); }catch( Exception ex ){}
    	}
	}

	//--------------------------------------------------------------------
    public void LoadStatsQueue ( Context theContext ){
		BufferedReader aReader = null;
		try{
    		// The queue is replaced before anything is read, so any failure below leaves it empty
    		// or holding only the rows parsed so far.
    		mStatsQueue = new LinkedList <StatRow> ();
    		if( theContext == null ){
    			logger.log( Level.WARNING, "Can't read notifications stats - no context" );
    		}else{
    			// On Android a missing file raises FileNotFoundException instead of returning
    			// null; the catch below logs it and the queue stays empty.
    			FileInputStream aFile = theContext.openFileInput( "notifications_stats.bin" );
    			if( aFile == null ){
    				logger.log( Level.WARNING, "Can't read notifications stats - can't open file" );
    			}else{
		    		aReader = new BufferedReader( 
		    				new InputStreamReader( aFile, Charset.forName("UTF-8").newDecoder() ) );
					if( aReader.read() != StatusBarService.MAGIC ){
						logger.log( Level.WARNING, "Can't read notification stats queue - wrong magic" );
					}else{
						if( aReader.read() != StatusBarService.VERSION ){
							logger.log( Level.WARNING, "Can't read notification stats queue - wrong version" );
						}else{
							// Single-char count written by SaveStatsQueue; at end of stream read()
							// returns -1 and the loop does not run.
							int aCount = aReader.read();
							logger.log( Level.INFO, "Reading stats queue with " + aCount + " entities" );
							for( int i = 0 ; i < aCount ; i++ ){
								String aPID = aReader.readLine();
								String aEvent = aReader.readLine();
								String aRule = aReader.readLine();
								String aTimestamp = aReader.readLine();
								String aPromo = aReader.readLine();
								StatRow aData = new StatRow();
								// If the file ends early, readLine gives null and parseInt throws;
								// rows already pushed stay in the queue.
								aData.mPID = Integer.parseInt(aPID);
								aData.mEvent = Integer.parseInt(aEvent);
								aData.mRule = Integer.parseInt(aRule);
								aData.mTimestamp = Long.parseLong(aTimestamp);
								aData.mPromo = aPromo;
								mStatsQueue.push(aData);
							}
							logger.log( Level.INFO, "Readed queue with " + mStatsQueue.size() + " entities" );
						}
					}
    			}
    		}
    	}catch( Exception ex ){
    		logger.log( Level.WARNING, "Can't load notification stats queue: " + ex.toString() );
    		ex.printStackTrace();
    	}finally{
    		try{ if( aReader != null ) aReader.close(); }catch( Exception ex ){}
    	}
	}

	//--------------------------------------------------------------------
    public void TryToSendStats(){
		// Returns at once while an earlier upload thread still runs; an empty queue starts no
		// thread either.
		if( mSendingStats ){
			logger.log( Level.INFO, "Tryed to send stats while sending, ignoring" );
		}else if( mStatsQueue.size() > 0 ){
			mSendingStats = true;
			logger.log( Level.INFO, "Sending stats: " + mStatsQueue.size() );

			new Thread ( new Runnable (){
				@Override
				public void run (){
					boolean aValid = false;
					try{
						// Used only in the log line after a successful upload.
						int aStatCount = mStatsQueue.size();

						LinkedList <StatRow> aRowsSending = new LinkedList <StatRow>();
						String aRequest = "";
						int aNum = 0;
						boolean aSendCommon = true;
						// SendStats adds rows on other threads, so the rows are read from a copy made under the lock.
						LinkedList <StatRow> aRowsQueued;
						synchronized( PushStatistics.this ){ aRowsQueued = new LinkedList <StatRow>( mStatsQueue ); }
						for( StatRow aStat : aRowsQueued ){
							// Each row uses indexed keys, so row 0 with pid 7 yields
							// "0[pushid]=7&0[event]=…"; the body keeps its trailing "&".
							aRequest += aNum + "[pushid]=" + aStat.mPID + "&";
							aRequest += aNum + "[event]=" + aStat.mEvent + "&";
							aRequest += aNum + "[rule]=" + aStat.mRule + "&";
							aRequest += aNum + "[timestamp]=" + aStat.mTimestamp + "&";
							// Only the promo is URL-encoded; a null promo throws here, the outer
							// catch logs it, and the retry delay follows.
							aRequest += aNum + "[promo]=" + URLEncoder.encode( aStat.mPromo, "UTF-8" ) + "&";
							
							// Device-wide fields are sent only with the first row
							if( aSendCommon ){
								aRequest += aNum + "[guid]=" + mService.GetGUID() + "&";
								aRequest += aNum + "[apid]=" + mService.GetAPID() + "&";
								aRequest += aNum + "[ab]=" + mService.GetAB() + "&";
								
								String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();		
								aRequest += aNum + "[locale]=" + lang + "&";

								Calendar mCalendar = Calendar.getInstance();
								TimeZone mTimeZone = mCalendar.getTimeZone();
					    	    // Raw offset in milliseconds cut to whole hours, ignoring daylight
					    	    // saving: +5:30 is 19800000 / 3600000 = 5.
					    	    int mGMTOffset = mTimeZone.getRawOffset() / 60 / 60 / 1000;
								aRequest += aNum + "[offset]=" + mGMTOffset + "&";
							}
							
							// Tracks the exact rows put in the body, so rows added by SendStats
							// during the upload are not removed afterwards.
							aRowsSending.push( aStat );
					    		
							aNum++;
							aSendCommon = false;
						}
						
						logger.log( Level.INFO, "Sending stats: " + aRequest );
						
						HttpURLConnection conn = null;
						try{
							conn = (HttpURLConnection) new URL ( StatusBarService.BASE_SERVER + "reg_stat.php" ).openConnection();
							conn.setRequestMethod("POST");
							conn.setDoOutput(true);
							conn.setConnectTimeout(10000);
							conn.setReadTimeout(10000);
							
						    DataOutputStream wr = new DataOutputStream( conn.getOutputStream() );
						    // writeBytes keeps only the low byte of each char of the body.
						    wr.writeBytes( aRequest );
						    wr.flush();
						    wr.close();

						    conn.connect();
						    conn.getContent();
						    
						    String aLine = new BufferedReader(new InputStreamReader(conn.getInputStream())).readLine();
						    logger.log( Level.INFO, "Server stats response: " + aLine );
						    
						    // An empty response gives a null line; the NullPointerException is
						    // caught and the upload counts as failed.
						    if( aLine.equals( "OK" ) ){
						    	aValid = true;
					    	}
						}catch ( Exception ex ){
							logger.log( Level.WARNING, "Sending stats HTTP error: " + ex.toString() );
							ex.printStackTrace();
						}finally{
							if ( conn != null ){
								conn.disconnect(); 
							}
						}
						
						if( aValid ){
							logger.log( Level.INFO, "Sent stats, removing: " + aStatCount );
							
							synchronized( PushStatistics.this ){
								for( StatRow aStat : aRowsSending ){
									// StatRow does not override equals, so this removes the same
									// row objects by identity.
									mStatsQueue.remove( aStat );
								}

								// Rewrites the file so that rows already sent are not loaded
								// again.
								SaveStatsQueue ( mService );
							}
						}
					}catch ( Exception e ){
				    	logger.log( Level.WARNING, "Failed stat send due to exception: " + e.toString() );
						e.printStackTrace();
					}

					// Cleared before the retry sleep, so a call made during the delay can start a
					// new upload.
					mSendingStats = false;
		    		if( !aValid ){
		    			try{
				    		// With mStatTimeout at 3 this sleeps 15000 ms.
				    		Thread.sleep( 1000 * mStatTimeout * 5 );

				    		mStatTimeout++;
				    		if( mStatTimeout >= 10 ){
				    			mStatTimeout = 10;
				    		}
		    			}catch ( Exception e ){
		    			}
		    		}					
					// Runs after success and after failure, so the service's notification thread
					// runs again either way.
					mService.WakeNotificationThread();
				}
			}).start();
		}
	}
}
//////////////////////////////////////////////////////////////////////
