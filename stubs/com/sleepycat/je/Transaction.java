/*
 * Stand-in for com.sleepycat.je.Transaction (Berkeley DB JE, not used here): the stand-in
 * writes every put and delete to the store at once, so commit and abort only end the
 * transaction (an aborted transaction's writes are not rolled back).
 */
package com.sleepycat.je;

public class Transaction {

	Transaction() {
	}

	public void commit() {
	}

	public void abort() {
	}
}
