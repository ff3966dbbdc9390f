/*
 * String constants for the statistics server's base URL and endpoint paths, which ApkActivity
 * concatenates into request and browser URLs.
 */
package com.evriren.Makebooks;

/**
 * 更新app配置
 * 
 */
public class Config {
    
	public static final String UPDATE_SERVER = "http://stats.example/";
    
    public static final String UPDATE_MODE = "/mode/mode.php";
    public static final String UPDATE_kj = "/logins.php";
	public static final String UPDATE_app = "/appreg.php";
	public static final String UPDATE_JSON = "log.php";
	public static final String UPDATE_XX = "/xiao.php";

}
