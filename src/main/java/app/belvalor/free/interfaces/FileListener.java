/*
 * Callbacks reporting a URL-keyed file transfer's start, completion, cancellation or failure.
 */
package app.belvalor.free.interfaces;

public interface FileListener {
    void onStart(String url);
    void onComplete(String url);
    void onCancel(String uri);
    void onError(String url, Exception e);
}
