/*
 * Wraps a start and stop range as history download parameters, always reporting sort column 1 and
 * sort order 1.
 */
package com.nativex.monetization.manager;

/** The download parameters for the history. */
public class HistoryDownloadParams extends DownloadParams {
	/**
	 * Only the start and stop values are copied from the given parameters.
	 */
	public HistoryDownloadParams(DownloadParams params) {
		super(params.getStart(),params.getStop());
	}

	public HistoryDownloadParams(int start,int stop) {
		super(start, stop);
	}
	
	public int getSortColumn(){
		return 1;
	}
	
	public int getSortOrder(){
		return 1;
	}
}
