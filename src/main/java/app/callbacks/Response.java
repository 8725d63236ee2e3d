package app.callbacks;

/**
 * The untyped response handed to ResultCallback.onResponse.
 */
public class Response {
}
