package io.dcloud.uts.requestmerchanttransfer;

public final class R {
	
	private R() {}

}
