package com.renvalor.ycrash.entity.storage;

/**
 * The parts of a record's storage path: organisation, date, device, application and capture time.
 */
public class WhereWhenWho {
	public String ou;
	public String yy;
	public String mm;
	public String dd;
	public String de;
	public String app;
	public String ts;

	public WhereWhenWho(String ou, String yy, String mm, String dd, String de, String app, String ts) {
		this.ou = ou;
		this.yy = yy;
		this.mm = mm;
		this.dd = dd;
		this.de = de;
		this.app = app;
		this.ts = ts;
	}
}
