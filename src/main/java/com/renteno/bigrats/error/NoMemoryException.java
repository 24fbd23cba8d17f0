/*
 * DownloadException subtype for lack of memory, carrying only a message.
 */
package com.renteno.bigrats.error;

public class NoMemoryException extends DownloadException {

	private static final long serialVersionUID = 1L;
	
	public NoMemoryException(String msg)
	{
		super(msg);
	}
}
