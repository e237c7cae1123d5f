package selmeria;

/**
 * Cyclic meeting point of the process thread and its channel threads: each round ends when every
 * party has arrived. A party that leaves does not wait, and is no longer expected in this round
 * or any later one. freeAll releases every waiter and makes the barrier pass everyone from then
 * on, so that terminated threads can still make their last calls.
 */
public class Barrier {

	private int mParties;
	private int mArrived;
	private int mRound;
	private boolean mFree;

	public Barrier(int parties) {
		mParties = parties;
	}

	public synchronized void threadWaiting(boolean leaving) {
		if (mFree) {
			return;
		}
		if (leaving) {
			mParties--;
		} else {
			mArrived++;
		}
		if (mArrived >= mParties) {
			mArrived = 0;
			mRound++;
			notifyAll();
			return;
		}
		int round = mRound;
		while (!leaving && round == mRound && !mFree) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void freeAll() {
		mFree = true;
		notifyAll();
	}
}
