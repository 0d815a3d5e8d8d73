/*
 * One async fetch: collect starts it and hands the outcome to the callback, either as a result or
 * as an MRGSError.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

/**
 * Gathers one result from a store asynchronously; the callback may run on any thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Collector<T> {

	void collect(@NonNull ResultCallback<T> callback);

	interface ResultCallback<T> {

		void onSuccess(@NonNull T result);

		void onFailed(@NonNull MRGSError error);
	}
}
