/*
 * Carries one billing outcome, one of four types fixed at construction. The restore counts and the
 * error code are separate mutable fields that stay 0 until their setters run, so readers should
 * check the type before trusting them.
 */
package com.melvarex.events;

public class BillingEvent {

	private final Type eventType;
	private int restoredInAppCount;
	private int restoredSubsCount;
	private int errorCode;

	public enum Type {
		RESTORE_SUCCESS,
		RESTORE_FAILED,
		VERIFICATION_STARTED,
		PURCHASE_FAILED,
	}

	public BillingEvent(Type type) {
		this.eventType = type;
	}

	public Type getEventType() {
		return eventType;
	}

	public void setRestoreData(int inAppCount, int subsCount) {
		this.restoredInAppCount = inAppCount;
		this.restoredSubsCount = subsCount;
	}

	public int getRestoredInAppCount() {
		return restoredInAppCount;
	}

	public int getRestoredSubsCount() {
		return restoredSubsCount;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
