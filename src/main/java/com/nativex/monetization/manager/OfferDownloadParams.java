/*
 * Pairs the start and stop range of DownloadParams with a sort order for offer downloads; the
 * second constructor copies only that range from an existing params object.
 */
package com.nativex.monetization.manager;

import com.nativex.monetization.enums.SortOrder;

public class OfferDownloadParams extends DownloadParams {

	private SortOrder sortDirection;
	
	public OfferDownloadParams(int start, int stop, SortOrder sortDirection) {
		super(start, stop);
	
		this.sortDirection = sortDirection;
	}
	
	public OfferDownloadParams(DownloadParams params, SortOrder sortDirection){
		super(params.getStart(),params.getStop());
		this.sortDirection = sortDirection;
	}

	/** returns the sort direction for this NativeX param object */
	public SortOrder getSortDirection()
	{
		return this.sortDirection;
	}

}
