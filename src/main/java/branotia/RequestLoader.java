/*
 * Runs a caller-supplied fetch on the loader's background thread. The id and args given at
 * construction reach the fetcher unchanged, so one fetcher can serve several loaders by switching
 * on the id.
 */
package branotia;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/** Runs one request off the main thread; the screen's fetcher builds and sends it by loader id. */
public class RequestLoader<T> extends AsyncTaskLoader<T> {

    public interface RequestFetcher<T> {
        T fetch(Context context, int id, Bundle args);
    }

    private final int id;
    private final Bundle args;
    private final RequestFetcher<T> fetcher;

    public RequestLoader(Context context, int id, Bundle args, RequestFetcher<T> fetcher) {
        super(context);
        this.id = id;
        this.args = args;
        this.fetcher = fetcher;
    }

    @Override
    public T loadInBackground() {
        return fetcher.fetch(getContext(), id, args);
    }
}
