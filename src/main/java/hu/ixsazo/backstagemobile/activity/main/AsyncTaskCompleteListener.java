/*
 * Contract through which a background task hands its single result back to the caller.
 */
package hu.ixsazo.backstagemobile.activity.main;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskComplete(T result);
}
