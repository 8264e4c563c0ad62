/*
 * An IOException that carries a numeric status code, a message and a code string, with equality,
 * hashing and toString built from those three fields.
 */
package com.zenratix.dashen.network;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class ApiError extends IOException
{

	public final int statusCode;

	@Override
	public final String getMessage()
	{
		return message;
	}

	public final String message;

	public final String code;

	public ApiError(final int statusCode, final String message, final String code)
	{
		// IOException receives the message before the null checks run, so a null message or code
		// is only rejected by the exception thrown right after; getMessage returns the stored
		// field.
		super(message);
		Intrinsics.checkNotNullParameter(message, "message");
		Intrinsics.checkNotNullParameter(code, "code");
		this.statusCode = statusCode;
		this.message = message;
		this.code = code;
	}

	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder("ApiError(statusCode=");
		sb.append(statusCode);
		sb.append(", message=");
		sb.append(message);
		sb.append(", code=");
		sb.append(code);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Returns a hash code value for the object.
	 */
	@Override
	public final int hashCode()
	{
		// Fields are combined with a multiplier of 31; for example statusCode 404, message "a"
		// (hash 97) and code "b" (hash 98) give (404*31+97)*31+98 = 391349.
		var result = Integer.hashCode(statusCode);
		result = result * 31 + message.hashCode();
		result = result * 31 + code.hashCode();
		return result;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 */
	@Override
	public final boolean equals(Object other)
	{
		if (this == other) return true;
		// Two errors are equal only when all three fields match, and a subclass instance also
		// passes this type check.
		if (!(other instanceof ApiError)) return false;
		final ApiError apiError = (ApiError) other;
		if (statusCode != apiError.statusCode) return false;
		if (!Intrinsics.areEqual(message, apiError.message)) return false;
		if (!Intrinsics.areEqual(code, apiError.code)) return false;
		return true;
	}
}
