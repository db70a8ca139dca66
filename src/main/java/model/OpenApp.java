/*
 * Filled by DataParser.parse; a missing key leaves an empty string.
 */
package model;

/**
 * Another app to open (step 805), or its web page when it is not installed.
 */
public class OpenApp {
    public String packageName;
    public String appUrl;
    public String webUrl;
}
