package io.dcloud.uts.ppvideoplayer;

public final class R {
	
	private R() {}

}
