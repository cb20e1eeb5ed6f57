/*
 * Stand-in for the Tencent LBS SDK's result (no registry serves it): the fields the app reads.
 */
package com.tencent.tencentmap.lbssdk;

public class TencentMapLBSApiResult {
	public double Latitude;
	public double Longitude;
	public int Info;
	public String Address;
	public String Name;
	public String Province;
	public String City;
	public String District;
	public String Town;
	public String Village;
	public String Street;
	public String StreetNo;
}
