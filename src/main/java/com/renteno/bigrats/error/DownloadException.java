package com.renteno.bigrats.error;

/**
 * Base of the errors a download reports to its listener; the message is shown to the user.
 */
public class DownloadException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadException(String msg)
	{
		super(msg);
	}
}
