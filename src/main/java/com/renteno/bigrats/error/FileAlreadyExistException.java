/*
 * DownloadException subtype for an existing file, carrying only a message.
 */
package com.renteno.bigrats.error;

public class FileAlreadyExistException extends DownloadException {
	
	private static final long serialVersionUID = 1L;
	
	public FileAlreadyExistException(String msg)
	{
		super(msg);
	}
}
