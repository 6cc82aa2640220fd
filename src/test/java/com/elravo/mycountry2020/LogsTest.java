/*
 * Robolectric tests checking that entries written through one MoneyLog or OfferLog instance are
 * read back by a new instance, so every read here goes through a fresh object rather than the one
 * that inserted.
 */
package com.elravo.mycountry2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seventeenbullets.offerwall.TransactionObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

	@Test
	public void moneyLogKeepsItsEntriesInItsFile() {
		AppHost.start();
		MoneyLog log = new MoneyLog();
		assertFalse(log.HasRecords());
		log.insert(1, 100, 5, 1000L);
		log.insert(2, 200, 6, 2000L);

		MoneyLog read = new MoneyLog();
		assertEquals(2000L, read.getEntry(1).time);
		// removeEntries(1) drops the oldest entry. The next fresh log's entry 0 holds the second
		// insert's value, 200, and index 1 is then null.
		read.removeEntries(1);
		read = new MoneyLog();
		assertEquals(200, read.getEntry(0).value);
		assertNull(read.getEntry(1));
		// Asking to remove more entries than remain (5 against 1) leaves the log empty without
		// failing.
		read.removeEntries(5);
		assertFalse(new MoneyLog().HasRecords());
	}

	@Test
	public void offerLogKeepsTransactionsInItsFile() {
		AppHost.start();
		// Each insert uses a throwaway OfferLog, so the second record must be added to what is
		// stored rather than replace it. The read also checks order, and that a new record starts
		// not completed.
		new OfferLog().insert(new TransactionObj("game7", "tr-1", 50));
		new OfferLog().insert(new TransactionObj("game8", "tr-2", 70));

		OfferLog read = new OfferLog();
		assertEquals(2, read.fileRecords.size());
		assertEquals("tr-1", read.fileRecords.get(0).transactionId);
		assertEquals("game8", read.fileRecords.get(1).gameId);
		assertEquals(70, read.fileRecords.get(1).money);
		assertTrue(!read.fileRecords.get(1).completed);
	}
}
