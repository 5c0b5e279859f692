/*
 * Outcome of a server call: ServerConnector sets data only on SUCCESS, and otherwise puts the
 * reply text in message.
 */
package protocol;

public record Response<T>(ResponseStatus status, String message, T data) {
}
