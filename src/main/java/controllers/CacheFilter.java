package controllers;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.pekko.stream.Materializer;

import play.mvc.Filter;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Keeps browsers and proxies from caching the application's pages: they show account data and
 * must not be shown again from a cache, e.g. with the back button after logging off. Requests
 * whose path starts with {@link #prefixToIgnore} (the public assets, which the asset controller
 * gives their own caching headers) are left alone.
 */
public class CacheFilter extends Filter {

    /**
     * Path prefix of the requests whose responses keep their caching headers. Setup sets it from
     * the application's context path; in development mode it is set to a prefix no path has, so
     * that changed assets are always loaded anew.
     */
    public static String prefixToIgnore = "/assets";

    @Inject
    public CacheFilter(final Materializer materializer) {
        super(materializer);
    }

    @Override
    public CompletionStage<Result> apply(final Function<Http.RequestHeader, CompletionStage<Result>> next,
            final Http.RequestHeader requestHeader) {
        return next.apply(requestHeader).thenApply(result -> {
            if (requestHeader.path().startsWith(prefixToIgnore)) {
                return result;
            }
            return result.withHeaders(
                    Http.HeaderNames.CACHE_CONTROL, "no-cache, no-store, must-revalidate",
                    Http.HeaderNames.PRAGMA, "no-cache",
                    Http.HeaderNames.EXPIRES, "0");
        });
    }
}
