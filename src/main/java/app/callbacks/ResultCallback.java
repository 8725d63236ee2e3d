package app.callbacks;

/**
 * T is the type handed to onSuccess; onResponse gets the untyped Response instead.
 */
public interface ResultCallback<T> {
    /**
     * on response
     * @param response
     */
    public void onResponse(Response response);

    /**
     * on success with type class
     * @param result
     */
    public void onSuccess(T result);

    /**
     * on failure when error, exception
     * @param e
     */
    public void onFailure(Throwable e);

    /**
     * every time complete
     */
    public void onComplete();
}
