package com.welrator.cdinnovation.tp.ssh;

/**
 * Told of the progress of a file transfer by SchSession.saveFile and SchSession.readFile.
 */
public interface TransferProgressHandler {

	/**
	 * @param done bytes transferred so far
	 * @param total size of the file, or -1 when not known (reading from the device)
	 */
	public void progress(long done, long total);
}
