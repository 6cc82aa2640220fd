/*
 * Keeps a list of money records (action, value, cost, time) in memory and mirrors it to the
 * private file mc_ml.bin. The constructor loads the file once. insert appends and removeEntries
 * drops records from the front; each then rewrites the whole file from the list in list order.
 * getEntry and HasRecords read only the in-memory list.
 */
package com.elravo.mycountry2020;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class MoneyLog
{	
	public class FileDBRecord
	{
		public int action;
		public int value;
		public int cost;
		public long time;
		
		public FileDBRecord()
		{
			
		}
		
		public FileDBRecord(int nAction, int nValue, int nCost, long nTime)
		{
			action = nAction;
			value = nValue;
			cost = nCost;
			time = nTime;
		}
	}
	
	private Vector<FileDBRecord> fileRecords;
	
	private void ReadFile()
	{
		// Clears the list first so that a reload does not duplicate records.
		fileRecords.removeAllElements();
		
		try 
	    { 
			FileInputStream in = SDLActivity.mSingleton.openFileInput("mc_ml.bin"); 
	        ObjectInputStream ois = new ObjectInputStream(in); 
	       
	        // File layout: an int count, then three ints and a long per record, 20 bytes of data
	        // each. Records read before a truncated or corrupt file throws stay in the list.
	        int count = ois.readInt();
	        
	        for(int i = 0; i < count; i++)
	        {
	        	FileDBRecord x = new FileDBRecord();
	        	
	        	x.action = ois.readInt();
	        	x.value = ois.readInt();
	        	x.cost = ois.readInt();
	        	x.time = ois.readLong();        	
	        	
	        	fileRecords.add(x);
	        }
	      
	        ois.close(); 
	        in.close(); 	        
	    } 
	    catch (FileNotFoundException e)
	    {
	    	// ignore
	    } 
		catch (Exception e) 
	    { 
	        e.printStackTrace(); 
	    } 
	}
	
	private void UpdateFile()
	{
		try
		{
			FileOutputStream out = SDLActivity.mSingleton.openFileOutput("mc_ml.bin",SDLActivity.mSingleton.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			
			// Written in the same order ReadFile expects; changing one side breaks reading of
			// existing files.
			oos.writeInt(fileRecords.size());
			
			for (FileDBRecord x : fileRecords)
			{
				oos.writeInt(x.action);
				oos.writeInt(x.value);
				oos.writeInt(x.cost);
				oos.writeLong(x.time);
			}
			
			oos.flush();
			out.flush();
			oos.close();
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
	}
	
	public MoneyLog()
	{
		try
		{
			fileRecords = new Vector<FileDBRecord>(10);
			ReadFile();
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
	}

	public void insert(int action, int value, int cost, long time)
	{
		try
		{
			fileRecords.add(new FileDBRecord(action, value, cost, time));
			UpdateFile();
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Removes the oldest count records. Example: with 5 records and count 2, old entries 0 and 1
	 * go and entry 2 becomes entry 0. A count of zero or less removes nothing but still rewrites
	 * the file.
	 */
	public void removeEntries(int count)
	{
		try
		{
			int i = 0;
			
			while(i < count && fileRecords.size() > 0)
			{
				fileRecords.removeElementAt(0);
				i++;
			}
			
			UpdateFile();
		}
		catch (Exception e)
		{
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Returns null when pos is at or past the end; pos must not be negative.
	 */
	public FileDBRecord getEntry(int pos)
	{
		FileDBRecord x = null;
		
		if(fileRecords.size() > pos)
		{
			x = fileRecords.elementAt(pos);
		}
		
		return x;
	}
	
	public boolean HasRecords()
	{
		return fileRecords.size() > 0;
	}
}
