/* Stand-in for Play services' Task: here always a finished task holding its result. */
package com.google.android.gms.tasks;

public class Task<TResult> {

	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isSuccessful() {
		return result != null;
	}

	public TResult getResult() {
		return result;
	}
}
