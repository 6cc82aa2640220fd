package com.seventeenbullets.offerwall;

/**
 * Stand-in for the offer wall SDK's transaction record (the SDK is not available here): the
 * game, the transaction and the money it pays.
 */
public class TransactionObj {
	public String gameId;
	public String transactionId;
	public int money;

	public TransactionObj(String gameId, String transactionId, int money) {
		this.gameId = gameId;
		this.transactionId = transactionId;
		this.money = money;
	}
}
