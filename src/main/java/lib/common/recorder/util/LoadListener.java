/*
 * Callback that receives a loader's result; RecordsLoader calls it on the main thread from
 * onPostExecute.
 */
package lib.common.recorder.util;

public interface LoadListener<T> {
    void onLoaded(T result);
}
