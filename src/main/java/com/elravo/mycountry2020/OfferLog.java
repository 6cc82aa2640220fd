/*
 * Keeps a persistent list of offer transactions in the app-private file mc_ol.bin. The constructor
 * loads the file, and each insert appends a record and rewrites the whole file. The file holds an
 * int count followed, for each record, by two string objects, an int and a boolean, written and
 * read in the same order through object streams.
 */
package com.elravo.mycountry2020;

import android.content.Context;

import com.seventeenbullets.offerwall.TransactionObj;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class OfferLog 
{
	// in-memory copy of the records stored in mc_ol.bin
	public Vector<Transaction> fileRecords;

	/**
	 * A non-static inner record, so each one belongs to an OfferLog instance. completed always
	 * starts false.
	 */
	public class Transaction
	{
		public String gameId;
		public String transactionId;
		public int money;
		public boolean completed;
		
		public Transaction()
		{
			money = 0;
			completed = false;
		}
		public Transaction(TransactionObj obj)
		{
			gameId = obj.gameId;
			transactionId = obj.transactionId;
			money = obj.money;
			completed = false;
		}
	};
	/**
	 * Clears the list before reading. A missing file leaves it empty without a message. Other
	 * errors print a stack trace and keep whatever records were read before the failure.
	 */
	public void ReadFile()
	{
		fileRecords.removeAllElements();
		try
		{
			FileInputStream in = SDLActivity.mSingleton.openFileInput("mc_ol.bin");
			ObjectInputStream ois = new ObjectInputStream(in);
			if (ois.available() == 0)
				return;
			int count = ois.readInt();
			for(int i=0; i<count; i++)
			{
				Transaction x = new Transaction();
				x.gameId = (String)ois.readObject();
				x.transactionId = (String)ois.readObject();
				x.money = ois.readInt();
				x.completed = ois.readBoolean();
				fileRecords.add(x);
			}
			ois.close();
			in.close();
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites the file with every record, count first, in the exact field order ReadFile
	 * expects.
	 */
	public void UpdateFile()
	{
		try
		{
			FileOutputStream out = SDLActivity.mSingleton.openFileOutput("mc_ol.bin", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeInt(fileRecords.size());
			for (Transaction x : fileRecords)
    		{
				oos.writeObject(x.gameId);
				oos.writeObject(x.transactionId);
				oos.writeInt(x.money);
				oos.writeBoolean(x.completed);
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

	public OfferLog()
	{
		try
		{
			fileRecords = new Vector<Transaction>(10);
			ReadFile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the record and persists at once; a write failure only prints, and the record stays
	 * in memory.
	 */
	public void insert(TransactionObj obj)
	{
		try
		{
			fileRecords.add(new Transaction(obj));
			UpdateFile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
};
