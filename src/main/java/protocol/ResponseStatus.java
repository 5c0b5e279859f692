/*
 * ServerConnector maps HTTP 200 to SUCCESS, 401 to NOTLOGIN and every other code to FAIL.
 */
package protocol;

public enum ResponseStatus {
    SUCCESS, FAIL, NOTLOGIN
}
